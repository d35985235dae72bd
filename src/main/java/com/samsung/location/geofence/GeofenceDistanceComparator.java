/*
 * Orders geofence receivers: nulls sort last, a receiver whose type is not 1 sorts after the
 * other, and type-1 receivers sort by ascending distance to edge, logging each decision.
 */
package com.samsung.location.geofence;

import com.samsung.location.lib.LogManager;

import java.util.Comparator;

class GeofenceDistanceComparator implements Comparator {

    final GeofenceReceiverManager manager;

    GeofenceDistanceComparator(GeofenceReceiverManager manager) {
        this.manager = manager;
    }

    public int compareDistance(GeofenceReceiver r1, GeofenceReceiver r2) {
        if (r1 == null && r2 == null) {
            return 0;
        }
        if (r1 == null) {
            return 1;
        }
        if (r2 == null) {
            return -1;
        }

        final int type1 = r1.getType();
        final int type2 = r2.getType();
        // A first receiver of another type returns 1 without checking the second's type.
        if (type1 != 1) {
            LogManager.log("skip other type of geofence", 2, false);
            return 1;
        } else if (type2 != 1) {
            LogManager.log("skip other type of geofence", 2, false);
            return -1;
        } else {
            final float distL = r1.state.getDistanceToEdge();
            final float distR = r2.state.getDistanceToEdge();
            // For example, distances 5.0 and 2.0 return 1, so r2 sorts first; equal distances
            // return 0.
            if (distL > distR) {
                LogManager.log(r2.getId() + " is closer than " + r1.getId(), 2, false);
                return 1;
            } else if (distL < distR) {
                LogManager.log(r1.getId() + " is closer than " + r2.getId(), 2, false);
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Nulls pass these casts and are ordered above; a non-receiver argument throws
        // ClassCastException.
        return compareDistance((GeofenceReceiver) o1, (GeofenceReceiver) o2);
    }
}
