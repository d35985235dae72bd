/*
 * Sends system broadcasts through the Robolectric context to a fresh HostExample and reads the
 * outcome from the service's dump or from the log. send posts each intent and then settles the
 * host before returning. bluetooth and battery build intents carrying a device or a level.
 */
package com.samsung.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The system broadcasts that the service registers for, as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastJobsTest {
    private HostExample host;

    @Before
    public void start() throws Exception {
        host = HostExample.start();
    }

    private void send(Intent intent) throws Exception {
        host.context.sendBroadcast(intent);
        // settle lets queued work finish, so callers can read the dump right after send.
        host.settle();
    }

    private Intent bluetooth(String action) {
        Intent intent = new Intent(action);
        // Any fixed address works here, and the dump lists it back as connected.
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        return intent;
    }

    private Intent battery(int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra("level", level);
        // Under BatteryManager's extras, plugged 0 means the device is not charging.
        intent.putExtra("plugged", 0);
        return intent;
    }

    @Test
    public void bluetoothConnectionsAreKeptForBluetoothGeofences() throws Exception {
        send(bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertTrue(host.dump().contains("connected bt : [00:11:22:33:44:55]"));

        send(bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertTrue(host.dump().contains("connected bt : []"));
    }

    @Test
    public void aLowBatteryAndAirplaneModePauseTheGeofenceSession() throws Exception {
        // The session starts paused for NLP off (4); a low battery adds 1, airplane mode 16.
        send(battery(50));
        send(battery(1));
        // The broadcast carries no state extra, so the setting is written before the broadcast is
        // sent.
        Settings.System.putInt(host.context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        // Each status change is recorded in turn: 4, then 4 + 1 = 5, then 5 + 16 = 21. The 50%
        // reading adds no entry.
        assertTrue(host.dump().contains("recent slocation status: [4, 5, 21]"));
    }

    @Test
    public void everyOtherBroadcastReachesItsHandler() throws Exception {
        String[] actions = {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT,
                "android.net.conn.CONNECTIVITY_CHANGE", "android.net.wifi.SCAN_RESULTS",
                "android.net.wifi.WIFI_STATE_CHANGED", Intent.ACTION_LOCALE_CHANGED, "sgeofence_session_alarm",
                "com.samsung.location.current_gps_status_alarm",
                "com.samsung.location.current_reach_expected_distance_alarm", Intent.ACTION_BOOT_COMPLETED};
        // Each action is sent and settled on its own before the next one.
        for (String action : actions) {
            send(new Intent(action));
        }
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.app")));
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.sec.android.app.shealth")));
        // Boot work waits 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        host.settle();

        // The test fails only if some handler logged an exception under the SLocation tag. Other
        // faults go unnoticed here.
        assertEquals(0, ShadowLog.getLogsForTag("SLocation").stream()
                .filter(item -> item.msg.startsWith("handleMessage got exception")).count());
    }
}
