package com.samsung.location;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import com.samsung.location.lib.LogManager;

/**
 * Forwards system and service broadcasts to the service's worker handler as message codes, so
 * onReceive returns quickly and the work runs on that handler's thread.
 */
class ServiceReceiver extends BroadcastReceiver {

    final SLocationService service;

    /**
     * The service's workerHandler must already exist when the first broadcast arrives, because
     * every forwarding branch dereferences it.
     */
    ServiceReceiver(SLocationService slocationservice) {
        this.service = slocationservice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean bgps = false;
        // getAction() must not be null here, because the first branches call equals on it
        // directly.
        String action = intent.getAction();
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            LogManager.log("BOOT_COMPLETED", 2, true);
            SLocationService sLocationService = this.service;
            Handler handler = sLocationService.workerHandler;
            // Boot work is delayed by 15000 ms, i.e. 15 s, instead of running at once.
            sLocationService.workerHandler.sendMessageDelayed(handler.obtainMessage(19), 15000);
        } else if (action.equals("sgeofence_session_alarm")) {
            LogManager.log("BroadcastReceiver : ALARM_SESSION", 2, true);
            SLocationService sLocationService2 = this.service;
            Handler handler2 = sLocationService2.workerHandler;
            // The session alarm is handled 200 ms after it fires, not immediately.
            sLocationService2.workerHandler.sendMessageDelayed(handler2.obtainMessage(106), 200);
        } else if (action.equals("android.net.wifi.SCAN_RESULTS")) {
            LogManager.log("BroadcastReceiver : SCAN_RESULTS_AVAILABLE_ACTION", 2, false);
            SLocationService sLocationService3 = this.service;
            Handler handler3 = sLocationService3.workerHandler;
            sLocationService3.workerHandler.sendMessage(handler3.obtainMessage(112));
        } else if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
            LogManager.log("BroadcastReceiver : WIFI_STATE_CHANGED_ACTION", 2, true);
            SLocationService sLocationService4 = this.service;
            Handler handler4 = sLocationService4.workerHandler;
            sLocationService4.workerHandler.sendMessage(handler4.obtainMessage(115));
        } else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
            LogManager.log("BroadcastReceiver : bt ACTION_ACL_CONNECTED ", 2, false);
            SLocationService sLocationService5 = this.service;
            Handler handler5 = sLocationService5.workerHandler;
            // The intent itself travels as msg.obj so the handler can read its extras. Battery and
            // reported-location messages carry their intent the same way.
            sLocationService5.workerHandler.sendMessage(handler5.obtainMessage(101, intent));
        } else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
            LogManager.log("BroadcastReceiver : bt ACTION_ACL_DISCONNECTED ", 2, false);
            SLocationService sLocationService6 = this.service;
            Handler handler6 = sLocationService6.workerHandler;
            sLocationService6.workerHandler.sendMessage(handler6.obtainMessage(102, intent));
        } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            LogManager.log("BroadcastReceiver : CONNECTIVITY_ACTION", 2, true);
            SLocationService sLocationService7 = this.service;
            Handler handler7 = sLocationService7.workerHandler;
            sLocationService7.workerHandler.sendMessage(handler7.obtainMessage(14));
        } else if (action.equals("com.samsung.location.SERVICE_READY")) {
            LogManager.log("BroadcastReceiver : service is ready - v5.12j", 2, true);
            SLocationService sLocationService8 = this.service;
            Handler handler8 = sLocationService8.workerHandler;
            sLocationService8.workerHandler.sendMessage(handler8.obtainMessage(111));
        } else if (action.equals("android.intent.action.BATTERY_CHANGED")) {
            // Battery broadcasts are forwarded without logging.
            SLocationService sLocationService9 = this.service;
            Handler handler9 = sLocationService9.workerHandler;
            sLocationService9.workerHandler.sendMessage(handler9.obtainMessage(103, intent));
        } else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
            // SIM state changes are only logged, and no message is sent.
            LogManager.log("BroadcastReceiver : ACTION_SIM_STATE_CHANGED - ", 2, false);
        } else if (action.equals("android.intent.action.USER_PRESENT")) {
            LogManager.log("BroadcastReceiver : ACTION_USER_PRESENT", 2, false);
            SLocationService sLocationService10 = this.service;
            Handler handler10 = sLocationService10.workerHandler;
            sLocationService10.workerHandler.sendMessage(handler10.obtainMessage(3));
        } else if (action.equals("android.intent.action.AIRPLANE_MODE")) {
            LogManager.log("BroadcastReceiver : ACTION_AIRPLANE_MODE_CHANGED", 2, false);
            // Reads the airplane setting for the current foreground user. 1 means on; any other
            // value, or a missing setting (default 0), counts as off. The result is sent as the
            // message object, Integer 1 or 0.
            bgps = Settings.System.getIntForUser(this.service.context.getContentResolver(), "airplane_mode_on", 0, ActivityManager.getCurrentUser()) == 1;
            if (bgps) {
                SLocationService sLocationService11 = this.service;
                Handler handler11 = sLocationService11.workerHandler;
                sLocationService11.workerHandler.sendMessage(handler11.obtainMessage(5, Integer.valueOf(1)));
            } else {
                SLocationService sLocationService12 = this.service;
                Handler handler12 = sLocationService12.workerHandler;
                sLocationService12.workerHandler.sendMessage(handler12.obtainMessage(5, Integer.valueOf(0)));
            }
        } else if (action.equals("android.intent.action.SCREEN_ON")) {
            LogManager.log("BroadcastReceiver : ACTION_SCREEN_ON", 2, false);
            SLocationService sLocationService13 = this.service;
            Handler handler13 = sLocationService13.workerHandler;
            sLocationService13.workerHandler.sendMessage(handler13.obtainMessage(2));
        } else if (action.equals("android.intent.action.SCREEN_OFF")) {
            LogManager.log("BroadcastReceiver : ACTION_SCREEN_OFF", 2, false);
            SLocationService sLocationService14 = this.service;
            Handler handler14 = sLocationService14.workerHandler;
            sLocationService14.workerHandler.sendMessage(handler14.obtainMessage(4));
        } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
            LogManager.log("BroadcastReceiver : ACTION_PACKAGE_REMOVED", 2, false);
            // Skipping when the package is being replaced means an app update does not count as a
            // removal.
            boolean replacing = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
            if (replacing) {
                LogManager.log("EXTRA_REPLACING is true. skip", 2, false);
                return;
            }
            // getData() is expected to carry the package URI, whose scheme-specific part is the
            // package name.
            String package_name = intent.getData().getSchemeSpecificPart();
            // One specific package gets its own message. Every other name, or a null name, is sent
            // with the name as msg.obj.
            if (package_name == null || !package_name.equals("com.sec.android.app.shealth")) {
                SLocationService sLocationService15 = this.service;
                Handler handler15 = sLocationService15.workerHandler;
                sLocationService15.workerHandler.sendMessage(handler15.obtainMessage(105, package_name));
            } else {
                SLocationService sLocationService16 = this.service;
                Handler handler16 = sLocationService16.workerHandler;
                sLocationService16.workerHandler.sendMessage(handler16.obtainMessage(6));
            }
        } else if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
            LogManager.log("BroadcastReceiver : ACTION_LOCALE_CHANGED", 2, false);
            SLocationService sLocationService17 = this.service;
            Handler handler17 = sLocationService17.workerHandler;
            sLocationService17.workerHandler.sendMessage(handler17.obtainMessage(37));
        } else if ("com.samsung.location.current_gps_status_alarm".equals(action)) {
            LogManager.log("BroadcastReceiver : CURRENT_GPS_STATUS_ALARM", 2, false);
            // A missing status extra arrives as -1 in arg1.
            int status = intent.getIntExtra("com.samsung.location.gps_status_key", -1);
            SLocationService sLocationService18 = this.service;
            Handler handler18 = sLocationService18.workerHandler;
            sLocationService18.workerHandler.sendMessage(handler18.obtainMessage(31, status, 0));
        } else if ("com.samsung.location.intent_location_reported".equals(action)) {
            // A missing provider extra is logged as 0.
            LogManager.log("BroadcastReceiver : INTENT_LOCATION " + intent.getIntExtra("provider", 0), 2, false);
            SLocationService sLocationService19 = this.service;
            Handler handler19 = sLocationService19.workerHandler;
            sLocationService19.workerHandler.sendMessage(handler19.obtainMessage(33, intent));
        } else if ("com.samsung.location.current_reach_expected_distance_alarm".equals(action)) {
            SLocationService sLocationService20 = this.service;
            Handler handler20 = sLocationService20.workerHandler;
            sLocationService20.workerHandler.sendMessage(handler20.obtainMessage(35));
        } else if (action.equals("com.samsung.android.sm.ACTION_LOCATION_POWER_CONSUMING_NOTI_RESULT") && "ignore".equals(intent.getStringExtra("result"))) {
            SLocationService sLocationService21 = this.service;
            // This call runs directly on the broadcast thread, unlike the other branches, which go
            // through the handler.
            sLocationService21.contentManager.ignoreLocationReports();
        }
    }
}
