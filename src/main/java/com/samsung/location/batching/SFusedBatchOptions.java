/*
 * Holds the batching settings handed to the fused location hardware: a period kept in nanoseconds
 * with minute and second copies for logging, a bitmask of sources and a bitmask of flags. Both
 * constructors derive every period field from one count of seconds and select GNSS as the sole
 * source; they differ only in the flag they set. Callers then read or edit the bitmasks through
 * the overridden accessors, and equality compares only the nanosecond period.
 */
package com.samsung.location.batching;

import android.location.FusedBatchOptions;

/**
 * This class is to replace FusedBathOption() class
 */
/**
 * @hide
 */
public class SFusedBatchOptions extends FusedBatchOptions {
  private volatile long mPeriodInNS;
  private volatile int mSourcesToUse;
  private volatile int mFlags;
  private volatile double mMaxPowerAllocationInMW;
  private volatile int mPeriodInMin;
  private volatile int mPeriodInSec;

  //Special Constructor for SLocation
  public SFusedBatchOptions(int max_batch) {
    mPeriodInNS = 0;
    mSourcesToUse = 0;
    mFlags = 0;
    mMaxPowerAllocationInMW = 0;
    mPeriodInMin = 0;
    mPeriodInSec = 0;

    // Integer division truncates. For 150 seconds this gives 2 minutes, while the nanosecond value
    // stays exact at 150,000,000,000.
    mPeriodInMin = max_batch/60;
    mPeriodInSec = max_batch;
    mPeriodInNS = max_batch * 1000000000L; // 1000*1000*1000=1000000000L
    mSourcesToUse = SourceTechnologies.GNSS;
    mFlags = BatchFlags.WAKEUP_ON_FIFO_FULL;
  }

  public SFusedBatchOptions(int sec, boolean odd) {
    mPeriodInNS = 0;
    mSourcesToUse = 0;
    mFlags = 0;
    mMaxPowerAllocationInMW = 0;
    mPeriodInMin = 0;
    mPeriodInSec = 0;

    mPeriodInMin = sec/60;
    mPeriodInSec = sec;
    mPeriodInNS = sec * 1000000000L; // 1000*1000*1000=1000000000L
    mSourcesToUse = SourceTechnologies.GNSS;
    // True asks for a callback on each location fix. False asks the hardware to wake the system
    // when its FIFO fills.
    if(odd)
      mFlags = BatchFlags.CALLBACK_ON_LOCATION_FIX;
    else
      mFlags = BatchFlags.WAKEUP_ON_FIFO_FULL;
  }
  
  @Override
  public boolean equals(Object o) {
    // Only the nanosecond period is compared. Sources, flags and power allocation play no part.
    if (o != null && ((SFusedBatchOptions) o).getPeriodInNS() == this.getPeriodInNS())
      return true;
    else return false;
  }
  
  @Override
  public int getFlags() {
    return mFlags;
  }

  @Override
  public double getMaxPowerAllocationInMW() {
    return mMaxPowerAllocationInMW;
  }

  @Override
  public long getPeriodInNS() {
    return mPeriodInNS;
  }

  public int getPeroidInMin() {
    return mPeriodInMin;
  }
  
  @Override
  public int getSourcesToUse() {
    return mSourcesToUse;
  }

  @Override
  public boolean isFlagSet(int flag) {
    // True if any bit of the given mask is set, so a multi-bit mask passes when just one of its
    // bits is present.
    return (mFlags & flag) != 0;
  }

  @Override
  public boolean isSourceToUseSet(int source) {
    return (mSourcesToUse & source) != 0;
  }

  @Override
  public void resetFlag(int flag) {
    mFlags &= ~flag;
  }

  @Override
  public void resetSourceToUse(int source) {
    mSourcesToUse &= ~source;
  }
  @Override
  public void setFlag(int flag) {
    mFlags |= flag;
  }

  @Override
  public void setMaxPowerAllocationInMW(double powerInMW) {
    mMaxPowerAllocationInMW = powerInMW;
  }


  @Override
  public void setPeriodInNS(long periodInNS) {
    mPeriodInNS = periodInNS;
  }
  
  public void setPeroidInMin(int periodInMin) {
    mPeriodInMin = periodInMin;
    // Recomputes the nanosecond period from minutes, for example 2 minutes becomes 120,000,000,000
    // ns. The seconds copy keeps its old value.
    mPeriodInNS = periodInMin * 1000L * 1000 * 1000 * 60; // 1000*1000*1000=1000000000L
  }
  
  @Override
  public void setSourceToUse(int source) {
    mSourcesToUse |= source;
  }
  
  @Override
  public String toString() {
    String str = "";

    str += "SFusedBatchOptions : ";
    str += "period(min) : " + mPeriodInMin;
    str += "period(sec) : " + mPeriodInSec;
    str += "period(ns) : " + mPeriodInNS;
    str += "flag : " + mFlags;

    return str;
  }

}
