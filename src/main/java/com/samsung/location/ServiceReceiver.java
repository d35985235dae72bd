/*
 * Translates system and app broadcasts into messages for the owning service's worker handler, so
 * most of the reaction to an event runs later on that handler's thread and not inside onReceive.
 * Each recognized action maps to one message code. Some messages carry the whole Intent, a package
 * name or an integer flag as payload, and two are posted with a delay. Actions that match no
 * branch are ignored. The power-consumption result is the only event acted on directly, by calling
 * the service's content manager.
 */
package com.samsung.location;

import static com.samsung.location.lib.LocationMessageHandler.MSG_AIRPLANE_MODE_CHANGED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_BATTERY_CHANGED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_BOOT_COMPLETED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_BT_CONNECTED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_BT_DISCONNECTED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_CONNECTIVITY_CHANGED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_STATUS_ALARM;
import static com.samsung.location.lib.LocationMessageHandler.MSG_LOCALE_CHANGED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_LOCATION_REPORTED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_PACKAGE_REMOVED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_REACH_DISTANCE_ALARM;
import static com.samsung.location.lib.LocationMessageHandler.MSG_SCAN_RESULTS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_SCREEN_OFF;
import static com.samsung.location.lib.LocationMessageHandler.MSG_SCREEN_ON;
import static com.samsung.location.lib.LocationMessageHandler.MSG_SERVICE_READY;
import static com.samsung.location.lib.LocationMessageHandler.MSG_SESSION_ALARM;
import static com.samsung.location.lib.LocationMessageHandler.MSG_SHEALTH_REMOVED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_USER_PRESENT;
import static com.samsung.location.lib.LocationMessageHandler.MSG_WIFI_STATE_CHANGED;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.samsung.location.lib.LogManager;

class ServiceReceiver extends BroadcastReceiver {

    /**
     * Owning service; its workerHandler receives every message posted here, and its context and
     * contentManager are read directly.
     */
    final SLocationService service;

    ServiceReceiver(SLocationService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Assigned only in the airplane-mode branch; the default false is not read anywhere else.
        boolean airplaneModeOn = false;
        String action = intent.getAction();
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            LogManager.log("BOOT_COMPLETED", 2, true);
            // Boot completion reaches the handler 15000 ms after the broadcast, not at once.
            service.workerHandler.sendMessageDelayed(service.workerHandler.obtainMessage(MSG_BOOT_COMPLETED), 15000);
        } else if (action.equals("sgeofence_session_alarm")) {
            LogManager.log("BroadcastReceiver : ALARM_SESSION", 2, true);
            // The session alarm is posted with a 200 ms delay.
            service.workerHandler.sendMessageDelayed(service.workerHandler.obtainMessage(MSG_SESSION_ALARM), 200);
        } else if (action.equals("android.net.wifi.SCAN_RESULTS")) {
            LogManager.log("BroadcastReceiver : SCAN_RESULTS_AVAILABLE_ACTION", 2, false);
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_SCAN_RESULTS));
        } else if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
            LogManager.log("BroadcastReceiver : WIFI_STATE_CHANGED_ACTION", 2, true);
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_WIFI_STATE_CHANGED));
        } else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
            LogManager.log("BroadcastReceiver : bt ACTION_ACL_CONNECTED ", 2, false);
            // The Intent itself is the message payload, so the handler can read its extras.
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_BT_CONNECTED, intent));
        } else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
            LogManager.log("BroadcastReceiver : bt ACTION_ACL_DISCONNECTED ", 2, false);
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_BT_DISCONNECTED, intent));
        } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            LogManager.log("BroadcastReceiver : CONNECTIVITY_ACTION", 2, true);
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_CONNECTIVITY_CHANGED));
        } else if (action.equals("com.samsung.location.SERVICE_READY")) {
            LogManager.log("BroadcastReceiver : service is ready - v5.12j", 2, true);
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_SERVICE_READY));
        } else if (action.equals("android.intent.action.BATTERY_CHANGED")) {
            // Battery changes are not logged, and the whole Intent is forwarded because its extras
            // hold the battery state.
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_BATTERY_CHANGED, intent));
        } else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
            // SIM state changes are only logged; no message is sent.
            LogManager.log("BroadcastReceiver : ACTION_SIM_STATE_CHANGED - ", 2, false);
        } else if (action.equals("android.intent.action.USER_PRESENT")) {
            LogManager.log("BroadcastReceiver : ACTION_USER_PRESENT", 2, false);
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_USER_PRESENT));
        } else if (action.equals("android.intent.action.AIRPLANE_MODE")) {
            LogManager.log("BroadcastReceiver : ACTION_AIRPLANE_MODE_CHANGED", 2, false);
            // The state is read from the system setting for the current foreground user, not from
            // the broadcast's extras. A stored 1 means on, and any other value, or a missing
            // setting (default 0), counts as off.
            airplaneModeOn = Settings.System.getIntForUser(this.service.context.getContentResolver(), "airplane_mode_on", 0, ActivityManager.getCurrentUser()) == 1;
            if (airplaneModeOn) {
                // The handler receives the state as an Integer in obj: 1 for on, 0 for off.
                service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_AIRPLANE_MODE_CHANGED, Integer.valueOf(1)));
            } else {
                service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_AIRPLANE_MODE_CHANGED, Integer.valueOf(0)));
            }
        } else if (action.equals("android.intent.action.SCREEN_ON")) {
            LogManager.log("BroadcastReceiver : ACTION_SCREEN_ON", 2, false);
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_SCREEN_ON));
        } else if (action.equals("android.intent.action.SCREEN_OFF")) {
            LogManager.log("BroadcastReceiver : ACTION_SCREEN_OFF", 2, false);
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_SCREEN_OFF));
        } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
            LogManager.log("BroadcastReceiver : ACTION_PACKAGE_REMOVED", 2, false);
            // An uninstall that is part of an update arrives with REPLACING true; returning here
            // keeps an app update from being treated as a removal.
            boolean replacing = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
            if (replacing) {
                LogManager.log("EXTRA_REPLACING is true. skip", 2, false);
                return;
            }
            // The data URI has the form package:<name>, so the scheme-specific part is the bare
            // package name.
            String package_name = intent.getData().getSchemeSpecificPart();
            // One fixed package name gets its own message code. Every other name, including null,
            // goes as the payload of the generic removal message.
            if (package_name == null || !package_name.equals("com.sec.android.app.shealth")) {
                service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_PACKAGE_REMOVED, package_name));
            } else {
                service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_SHEALTH_REMOVED));
            }
        } else if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
            LogManager.log("BroadcastReceiver : ACTION_LOCALE_CHANGED", 2, false);
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_LOCALE_CHANGED));
        } else if ("com.samsung.location.current_gps_status_alarm".equals(action)) {
            LogManager.log("BroadcastReceiver : CURRENT_GPS_STATUS_ALARM", 2, false);
            // The status extra travels in arg1, with -1 when the broadcast has no such extra; arg2
            // is unused and set to 0.
            int status = intent.getIntExtra("com.samsung.location.gps_status_key", -1);
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_GPS_STATUS_ALARM, status, 0));
        } else if ("com.samsung.location.intent_location_reported".equals(action)) {
            LogManager.log("BroadcastReceiver : INTENT_LOCATION " + intent.getIntExtra("provider", 0), 2, false);
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_LOCATION_REPORTED, intent));
        } else if ("com.samsung.location.current_reach_expected_distance_alarm".equals(action)) {
            service.workerHandler.sendMessage(service.workerHandler.obtainMessage(MSG_REACH_DISTANCE_ALARM));
        } else if (action.equals("com.samsung.android.sm.ACTION_LOCATION_POWER_CONSUMING_NOTI_RESULT") && "ignore".equals(intent.getStringExtra("result"))) {
            service.contentManager.ignoreLocationReports();
        }
    }
}
