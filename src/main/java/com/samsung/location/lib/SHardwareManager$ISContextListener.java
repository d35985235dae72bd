package com.samsung.location.lib;

import android.hardware.scontext.SContextActivityNotificationEx;
import android.hardware.scontext.SContextActivityTracker;
import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextListener;
import android.util.Log;

/**
 * Routes sensor hub events by service type. The core event is handled directly, and the activity
 * events become worker messages.
 */
class SHardwareManager$ISContextListener implements SContextListener {
    final SHardwareManager manager;

    SHardwareManager$ISContextListener(SHardwareManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * {@link #onSContextChanged(SContextEvent event) } is listener for sensorhub service.
     */
    public void onSContextChanged(SContextEvent event) {
        switch (event.scontext.getType()) {
            case 47:
                LogManager.log("TYPE_SLOCATION_CORE", Log.VERBOSE, true);
                SHardwareManager.dispatchSLocationCore(this.manager, event.getSLocationCoreContext());
                break;

            case 26:
                LogManager.log("TYPE_ACTIVITY_BATCH " + this.manager.batchingProviders.toString(), Log.VERBOSE, true);
                // The batch is converted under manager.lock. The time is recorded afterwards for
                // the 60 s reuse check in requestToUpdateSensorHub.
                synchronized (this.manager.lock) {
                    SHardwareManager.dispatchActivityBatch(this.manager, event.getActivityBatchContext());
                }

                this.manager.lastBatchTimeMillis = System.currentTimeMillis();
                this.manager.workerHandler.sendMessage(this.manager.workerHandler.obtainMessage(11));
                break;

            case 30:
                LogManager.log("TYPE_ACTIVITY_NOTIFICATION_EX", Log.VERBOSE, true);
                SContextActivityNotificationEx ex = event.getActivityNotificationExContext();
                // The activity status travels in arg1.
                this.manager.workerHandler.sendMessage(this.manager.workerHandler.obtainMessage(116, ex.getStatus(), 0));
                break;

            case 25:
                LogManager.log("TYPE_ACTIVITY_TRACKER", Log.VERBOSE, true);
                SContextActivityTracker tracker = event.getActivityTrackerContext();
                this.manager.workerHandler.sendMessage(this.manager.workerHandler.obtainMessage(34, tracker.getStatus(), 0));
                break;

            default:
                break;
        }
    }
}
