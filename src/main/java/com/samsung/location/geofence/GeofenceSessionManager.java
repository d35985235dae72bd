/*
 * Schedules periodic geofence location sessions from one shared instance. updateSession picks a
 * session type as bits in sessionStatus: cell alone, or Wi-Fi or NLP. triggerSession then computes
 * an interval and arms an elapsed-realtime wakeup alarm through setAlarm and scheduleAlarm.
 * startSession posts the matching request message to the shared handler and re-arms the alarm when
 * no sensor hub is connected; with a hub, intervals go to hardware activity tracking instead. GPS
 * sessions are a separate bit with their own start time, and stopSession clears the other bits,
 * pending messages and the alarm. initialize must run first because the alarm manager and
 * collaborators are assigned there.
 */
package com.samsung.location.geofence;

import static com.samsung.location.lib.LocationMessageHandler.MSG_CELL_LOCATION_CHANGED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_NLP_TIMEOUT;
import static com.samsung.location.lib.LocationMessageHandler.MSG_REMOVE_LOCATION_REQUEST;
import static com.samsung.location.lib.LocationMessageHandler.MSG_REQUEST_NLP;
import static com.samsung.location.lib.LocationMessageHandler.MSG_REQUEST_WIFI_SCAN;
import static com.samsung.location.lib.LocationMessageHandler.MSG_SESSION_ALARM;
import static com.samsung.location.lib.LocationMessageHandler.MSG_STOP_SESSION;
import static com.samsung.location.lib.LocationMessageHandler.MSG_WIFI_SCAN_TIMEOUT;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.samsung.location.lib.LocationMessageHandler;
import com.samsung.location.lib.LocationTracker;
import com.samsung.location.lib.LogManager;
import com.samsung.location.lib.SHardwareManager;

/**
 * This class will schedule and supervise geofence sessions.
 */
public class GeofenceSessionManager {

  public static final String ALARM_ACTION = "sgeofence_session_alarm";

  private Context context;

  /**
   * Bitmask of SESSION_* flags. A value of zero or less is treated as paused by triggerSession,
   * startSession and the update methods.
   */
  private int sessionStatus = 0;
  /**
   * Mask captured when a session is triggered, so triggerSession skips a repeat for the same mask.
   */
  private int runningSession = 0;
  /**
   * Base interval in ms before any halving; applyInterval derives adaptiveInterval from it.
   */
  private long sessionInterval;

  public static final int SESSION_NONE = 0;
  public static final int SESSION_GPS =  (1 << 0);
  public static final int SESSION_NLP =  (1 << 1);
  public static final int SESSION_WIFI = (1 << 2);
  public static final int SESSION_CELL = (1 << 3);

  private final Object lock = new Object();

  private static final long DEFAULT_INTERVAL_MS = 20 * 60 * 1000;

  private static GeofenceSessionManager instance = null;
  private static GeofenceReceiverManager receiverManager;
  private static CellGeofenceManager cellGeofenceManager;
  private static LocationMessageHandler handler;
  private static LocationTracker locationTracker;

  private AlarmManager alarmManager;
  private PendingIntent alarmIntent;

  /**
   * Elapsed-realtime target of the next alarm and its period. A period of zero or less makes
   * scheduleAlarm cancel without re-arming.
   */
  private long alarmTime = 0;
  private long alarmInterval = 0;
  private long adaptiveInterval = 0; // adaptive field
  private long sessionStartTime = 0;
  private long gpsSessionTime = 0;

  /**
   * halfInterval halves adaptiveInterval in applyInterval. lastHalfInterval keeps the value last
   * applied, so updateAdaptiveInterval can notice a change.
   */
  private boolean halfInterval = false;
  private boolean lastHalfInterval = false;
  private boolean lowPower = false;

  private SHardwareManager hardwareManager;

  private boolean wifiAvailable = true;
  private boolean wifiConnected = false;

  private GeofenceSessionManager() {

    alarmIntent = null;
  }

  public static GeofenceSessionManager getInstance() {
    if(instance == null) {
      instance = new GeofenceSessionManager();
    }
    return instance;
  }

  private void setAlarm(long millsecToAlarm, long interval) {
    // Converts a relative delay into an absolute elapsed-realtime time before scheduling.
    long setTime = SystemClock.elapsedRealtime() + millsecToAlarm;
    synchronized (lock) {
      alarmTime = setTime;
      alarmInterval = interval;
    }
    scheduleAlarm();
  }

  private long getAdaptiveInterval(Location location) {
    long interval = 5 * 60 * 1000;
    float accuracy = receiverManager.getMinRadius();

    // Bands by the smallest receiver radius. For example, a radius of 5000 is above 3000 and gives
    // 600,000 ms, while 2000 gives 300,000 ms.
    if(accuracy > 100000) {
      // if accuracy is worse then 100km then we set 60min interval
      interval = 60 * 60 * 1000;

    } else if(accuracy > 20000) {
      // if accuracy is worse then 20km then we set 20min interval
      interval = 20 * 60 * 1000;

    } else if(accuracy > 3000) {
      interval = 10 * 60 * 1000;

    } else {
      interval = 5 * 60 * 1000;
    }
    return interval;
  }

  private void applyInterval(long interval) {
    adaptiveInterval = interval;
    lastHalfInterval = halfInterval;
    // For example, 600,000 ms with halfInterval set becomes 300,000 ms.
    if(halfInterval == true) {
      adaptiveInterval = adaptiveInterval/2;
    }
  }

  private void triggerSession() {
    if(sessionStatus <= 0) {
      LogManager.log("Session paused", 5, true);
      return;
    }
    // A session already triggered with the same mask is not re-armed.
    if(sessionStatus == runningSession) {
      LogManager.log("session already running " + sessionStatus, 2, false);
      return;
    }
    LogManager.log("triggerSession " + sessionStatus, 2, false);

    long requestLocatinoSessionTime;
    synchronized (lock) {
      runningSession = sessionStatus;

      // Masks with the NLP bit, cell alone, or the Wi-Fi bit get 5 minutes. Any other mask keeps
      // the previous sessionInterval.
      if((sessionStatus & SESSION_NLP) != 0 || sessionStatus == SESSION_CELL) {
        sessionInterval = 5 * 60 * 1000;
      } else if((sessionStatus & SESSION_WIFI) != 0) {
        sessionInterval = 5 * 60 * 1000;
      }

      applyInterval(sessionInterval);

      requestLocatinoSessionTime = adaptiveInterval;
    }

    // If a full interval has passed since the last tracked location, or a sensor hub is connected,
    // the alarm fires in 200 ms. Otherwise it fires after the remainder: for an interval of
    // 300,000 and a last fix 120,000 ms ago, the delay is 180,000 ms.
    long triggerAlarmTime = System.currentTimeMillis() - locationTracker.getLastLocationTime();
    if(triggerAlarmTime >= adaptiveInterval || hardwareManager.isSensorHubConnected()) {
      setAlarm(200, requestLocatinoSessionTime);
    } else {
      setAlarm(requestLocatinoSessionTime - triggerAlarmTime, requestLocatinoSessionTime);
    }
  }

  private void scheduleAlarm() {
    LogManager.log("triggerAlarm", 2, true);
    // The pending alarm is cancelled first, so each call leaves at most one alarm armed.
    alarmManager.cancel(alarmIntent);
    long triggerTime;

    synchronized (lock) {
      if(alarmInterval <= 0) {
        LogManager.log("All alarm stopped", 2, true);
        return;
      }
      triggerTime = alarmTime;
    }

    // Logs the wall-clock time of the next alarm by shifting the elapsed-realtime target onto
    // currentTimeMillis.
    LogManager.logNextAlarm((alarmTime - SystemClock.elapsedRealtime()) + System.currentTimeMillis());
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, alarmIntent);

  }

  public void updateInterval(long interval) {
    if(sessionStatus <= 0 ) {
      return;
    }
    
    LogManager.log("updateInterval", 2, false);
    
    synchronized (lock) {
      if(halfInterval) {
        interval = interval/2;
      }

      // Only masks beyond GPS alone change the schedule. With a sensor hub, the interval in whole
      // minutes goes to activity tracking instead of an alarm.
      if(sessionStatus > SESSION_GPS) {
        if(hardwareManager.isSensorHubConnected() == true) {
          adaptiveInterval = interval;
          hardwareManager.startArTracking(0, (int) (adaptiveInterval/60000));
          alarmInterval = adaptiveInterval;

        } else {
          // Without a hub, an unchanged interval is skipped. Otherwise the next alarm keeps the
          // current session's phase: an interval of 600,000 with a session started 200,000 ms ago
          // fires in 400,000 ms.
          if(adaptiveInterval == interval) { 
            LogManager.log("already running interval " + adaptiveInterval, 2, false);
            return;
          }
          
          adaptiveInterval = interval;
          if(sessionStartTime != 0) {
            // Set next alarm session on previous session interval
            setAlarm(adaptiveInterval - (System.currentTimeMillis() - sessionStartTime), adaptiveInterval);
          } else {
            setAlarm(adaptiveInterval, adaptiveInterval);
          }
        }
      }
    }
  }

  public void updateHardwareInterval(long interval, boolean halfInter) {
    if(sessionStatus <= 0) {
      return;
    }
    // Tracking starts only when countReceivers(1) is positive. With halfInter set, accuracy
    // becomes the smallest radius but never less than 100.
    if(receiverManager.countReceivers(1) > 0) {
      int driverAccuracy = 100;
      if(halfInter) {
        driverAccuracy = Math.max(100, (int) receiverManager.getMinRadius());
        
      } 
      // The interval is passed in whole minutes, so 300,000 ms becomes 5.
      hardwareManager.startArTracking(driverAccuracy, (int) (interval/60000));
    }
  }

  public void initialize(Context c) {
    LogManager.log("SGeofenceSessionManager initialize", 2, false);
    context = c;
    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // One broadcast PendingIntent for ALARM_ACTION is reused, so scheduling and cancelling address
    // the same alarm.
    alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(ALARM_ACTION), 0);

    receiverManager = GeofenceReceiverManager.getInstance();
    cellGeofenceManager = CellGeofenceManager.getInstance();
    handler = LocationMessageHandler.getInstance();
    locationTracker = LocationTracker.getInstance(context);
    hardwareManager = SHardwareManager.getInstance(context);
  }

  public void updateAdaptiveInterval(Location location) {
    long interval = getAdaptiveInterval(location);
    if(interval == -1) {
      LogManager.log("running listener is empty", 2, false);
      return;
    }
    String provider = location.getProvider();
    // A provider of "3" or "4" sets passive mode, which bypasses the unchanged-interval check
    // unless low power is on.
    Boolean isPassiveMode = (provider.equals(String.valueOf(3)) || provider.equals(String.valueOf(4)));

    // && binds tighter than ||, so low power alone is enough to retain the interval.
    if(sessionInterval == interval && !isPassiveMode && halfInterval == lastHalfInterval || lowPower == true) {
      LogManager.log("Adaptive interval retained as " + adaptiveInterval, 2, false);
      return;
    }

    long lastAdaptiveInterval = adaptiveInterval;
    synchronized (lock) {
      sessionInterval = interval;
      applyInterval(sessionInterval);

      // While Wi-Fi is connected, an interval under 20 minutes is handed to handleWifiConnection.
      // Java monitors are reentrant, so updateInterval can take the lock again.
      if(wifiConnected && adaptiveInterval < 20 * 60 * 1000) {
        handleWifiConnection(true);
        return;  
      }
      if(hardwareManager.isSensorHubConnected() == true) {
        // With a hub only alarmInterval changes. Without one, a new alarm is armed when a non-GPS
        // session is active.
        alarmInterval = adaptiveInterval;
      } else {
        if(sessionStatus > SESSION_GPS) {
          setAlarm(adaptiveInterval, adaptiveInterval);
        }
      }
    }
    if(isPassiveMode) {
      LogManager.log("Passive session, set alarm again : adaptive interval " + adaptiveInterval, 2, false); 
    } else {
      LogManager.log("Adaptive interval modified from " + lastAdaptiveInterval + " to " + adaptiveInterval, 2, false);
    }
  }

  public void updateSession(boolean addSession) {
    LogManager.log("updateSession : trigger = " + addSession, 2, true);
    LogManager.log("updateSession : mSessionStatus = " + sessionStatus, 2, true);

    if(addSession) {
      // Nothing is scheduled without receivers, or when the hardware geofence status reads 2.
      if(receiverManager.countReceivers(1) == 0) {
        return;
      }

      if(hardwareManager.getGeofenceStatus() == 2) {
        LogManager.log("gps is available", 4, false);
        return;
      }

      // A recorded GPS session time is cleared when the status reads 1.
      if(gpsSessionTime != 0 && hardwareManager.getGeofenceStatus() == 1) {
        gpsSessionTime = 0;
      }
      // Cell replaces the whole mask, GPS bit included, when telephony exists and all receivers
      // are ready. Otherwise, with Wi-Fi available, stable receivers select Wi-Fi over NLP and
      // unstable ones NLP over Wi-Fi; the GPS bit is kept.
      if(cellGeofenceManager.hasTelephony() && receiverManager.isAllReady()) {
        sessionStatus = SESSION_CELL;
      } else if (wifiAvailable){
        sessionStatus &= ~SESSION_CELL;
        if(receiverManager.isStable()) {
          sessionStatus &= ~SESSION_NLP;
          sessionStatus |= SESSION_WIFI;
        } else {
          sessionStatus &= ~SESSION_WIFI;
          sessionStatus |= SESSION_NLP;
        }
      } else {
        LogManager.log("wifi is unavailable", 4, false);
        return;
      }
      triggerSession();

    } else {
      // Once no receivers remain, a stop message is posted and the status is set to none
      // immediately.
      if(receiverManager.countReceivers(1) == 0) { 
        handler.sendMessage(handler.obtainMessage(MSG_STOP_SESSION));
        sessionStatus = SESSION_NONE; 
      }  
    }
  }

  public boolean hasSession(int session) {
    return (sessionStatus & session) == 0 ? false : true;
  }

  public void startSession() {
    synchronized (lock) {
      if(sessionStatus <= 0) {
        LogManager.log("Session paused", 5, true);
        return;
      }

      // Without a sensor hub, the alarm is re-armed one interval ahead at each session start.
      if(hardwareManager.isSensorHubConnected() == false) {
        updateAlarm();// Set interval again.
      }

      // A GPS session older than 300,000 ms is reported through MSG_GPS_GEOFENCE_STATUS with
      // argument 1, and its start time is cleared.
      if(gpsSessionTime != 0 && (System.currentTimeMillis() - gpsSessionTime) > 300000) {
        LogManager.log("gps session timeout", 2, false);
        handler.sendMessage(handler.obtainMessage(MSG_GPS_GEOFENCE_STATUS, 1, 0, null));
        gpsSessionTime = 0;
      }

      // NLP takes precedence if both NLP and Wi-Fi bits are set, and its request is posted 500 ms
      // later.
      if((sessionStatus & SESSION_NLP) != 0) {
        LogManager.log("startSession : SESSION_NLP", 2, false);
        sessionStartTime = System.currentTimeMillis();
        handler.sendMessageDelayed(handler.obtainMessage(MSG_REQUEST_NLP, GeofenceManager.NLP_REQUEST_RETRY), 500);
      } else if((sessionStatus & SESSION_WIFI) != 0) {
        LogManager.log("startSession : SESSION_WIFI", 2, false);
        sessionStartTime = System.currentTimeMillis();
        handler.sendMessage(handler.obtainMessage(MSG_REQUEST_WIFI_SCAN));
      } else if(sessionStatus == SESSION_CELL) {
        LogManager.log("startSession : SESSION_CELL", 2, false);
        updateHardwareInterval(alarmInterval, false);
        sessionStartTime = System.currentTimeMillis();
        handler.sendMessage(handler.obtainMessage(MSG_CELL_LOCATION_CHANGED));
      }
      hardwareManager.requestToUpdateSensorHub();     
    }
  }

  public void setWifiAvailable(boolean available) {
    wifiAvailable = available;
    LogManager.log("wifi available : " + available, 2, true);
  }

  public void setHalfInterval(boolean half) {
    halfInterval = half;
  }

  public boolean startGpsSession() {
    synchronized (lock) {
      boolean isGpsRunning = false;
      gpsSessionTime = System.currentTimeMillis();
      // Only a negative status counts as paused here, and the start time is recorded even then.
      // The result is true exactly when the GPS bit ends up set.
      if(sessionStatus < 0) {
        LogManager.log("Session paused", 5, true);
      } else if((sessionStatus & SESSION_GPS) != 0) {
        LogManager.log("gps session already runnung", 5, false);
        isGpsRunning = true;
      } else {   
        sessionStatus |= SESSION_GPS;
        isGpsRunning = true;
      }
      return isGpsRunning;
    }
  }

  public void stopGpsSession() {
    synchronized (lock) {
      gpsSessionTime = 0;
      sessionStatus &= ~SESSION_GPS;
    }
  }
  
  public void setLowPower(boolean lowPowerMode) {
    lowPower = lowPowerMode;
    if(!lowPower) {
      // Low power passes half of sessionInterval, and updateInterval halves again when
      // halfInterval is set, so 600,000 becomes 150,000.
      updateInterval(sessionInterval); // update interval
    } else {
      updateInterval(sessionInterval/2); // update interval
    }
  }

  public void stopSession() {
    synchronized (lock) {
      gpsSessionTime = 0;
      handler.removeMessages(MSG_STOP_SESSION);
      handler.removeMessages(MSG_SESSION_ALARM);
      // Only the NLP, Wi-Fi and cell bits are cleared, so a running GPS session keeps its bit.
      sessionStatus &= ~SESSION_NLP;
      sessionStatus &= ~SESSION_WIFI;
      sessionStatus &= ~SESSION_CELL;
      handler.removeMessages(MSG_REQUEST_NLP);
      handler.removeMessages(MSG_NLP_TIMEOUT);
      handler.sendMessage(handler.obtainMessage(MSG_REMOVE_LOCATION_REQUEST, Integer.valueOf(1)));

      handler.removeMessages(MSG_REQUEST_WIFI_SCAN);
      handler.removeMessages(MSG_WIFI_SCAN_TIMEOUT);
      LogManager.log("Session stopped", 2, true);
      if(receiverManager.countReceivers(1) == 0) {
        hardwareManager.stopArTracking();
      }

      // setAlarm(-1, -1) leads scheduleAlarm to cancel the pending alarm without arming a new one.
      setAlarm(-1,-1);
      alarmInterval = 0;
      sessionStartTime = 0;
      // runningSession takes the remaining mask, so a later triggerSession with new bits is not
      // treated as already running.
      runningSession = sessionStatus;
      lowPower = false;
    }
  }

  public void handleWifiConnection(boolean connect) {
    LogManager.log("handleWifiConnection " + connect, 2, false);

    if(connect) {
      wifiConnected = true;
      // Connected Wi-Fi stretches a shorter interval to 20 minutes. On disconnect, the interval is
      // recomputed from the last tracked location.
      if(alarmInterval < 20 * 60 * 1000) { 
        updateInterval(20 * 60 * 1000);
      }
    } else {
      wifiConnected = false;
      Location lastLocation = locationTracker.getLastLocation();
      if(lastLocation != null) {
        updateAdaptiveInterval(lastLocation);
        if(hardwareManager.isSensorHubConnected() == true) {
          updateHardwareInterval(adaptiveInterval, false);
        }
      }
    }
  }

  public int getSessionStatus() {
    return sessionStatus;
  }

  public long getAlarmInterval() {
    return alarmInterval;
  }

  public boolean isWifiAvailable() {
    return wifiAvailable;
  }
  
  public void updateAlarm() {
    if(sessionStatus > SESSION_GPS) {
      LogManager.log("updateAlarm", 2, false);
      if(hardwareManager.isSensorHubConnected() == true) {
        updateHardwareInterval(alarmInterval, false);
      } else {
        long setTime = SystemClock.elapsedRealtime();
        synchronized (lock) {
          // Re-arms one alarmInterval from now. With no interval set, scheduleAlarm only cancels.
          alarmTime = setTime + alarmInterval;
        }
        scheduleAlarm();
      }
    }
  }

  public void handleArTrackingFailed() {
    LogManager.log("handleARTrackingFailed", 2, true);
    // Arms an alarm using the current alarmInterval for both delay and period.
    setAlarm(alarmInterval, alarmInterval);
  }
}
