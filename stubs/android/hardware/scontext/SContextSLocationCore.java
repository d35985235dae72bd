/*
 * Stand-in for the device's sensor hub framework (android.hardware.scontext), which no SDK or
 * registry serves. It holds only the members that lib/SHardwareManager calls. The host here does
 * not declare com.sec.feature.sensorhub, so the service takes its path without a sensor hub.
 */
package android.hardware.scontext;

/** A report of the location core. The hub fills its values; none is here, so they stay at zero. */
public class SContextSLocationCore {
    int mode, action, fenceId, status, totalGpsCount, successGpsCount, funcType, errorCode;
    long timeStamp;
    double latitude, longitude, distance;
    float accuracy;
    int[] typeArray, statusArray, dataArray;
    long[] timeStampArray;

    public int getMode() { return mode; }
    public int getAction() { return action; }
    public int getFenceID() { return fenceId; }
    public int getStatus() { return status; }
    public int getTotalGpsCount() { return totalGpsCount; }
    public int getSuccessGpsCount() { return successGpsCount; }
    public int getFuncType() { return funcType; }
    public int getErrorCode() { return errorCode; }
    public long getTimeStamp() { return timeStamp; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getDistance() { return distance; }
    public float getAccuracy() { return accuracy; }
    public int[] getTypeArray() { return typeArray; }
    public int[] getStatusArray() { return statusArray; }
    public int[] getDataArray() { return dataArray; }
    public long[] getTimeStampArray() { return timeStampArray; }
}
