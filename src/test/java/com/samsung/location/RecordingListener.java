/*
 * Collects each callback's data in plain lists that tests read once the host has settled. It also
 * handles death links the way a remote binder does: linkToDeath stores recipients in a concurrent
 * set, die() marks the listener dead and tells each stored recipient exactly once, and links asked
 * for after that fail with DeadObjectException.
 */
package com.samsung.location;

import android.location.Address;
import android.location.Location;
import android.os.DeadObjectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A client's listener that keeps what the service hands it. Its binder keeps the service's death
 * links, as the binder of another process does, and die() ends that process.
 */
public class RecordingListener extends ISLocationListener.Stub {
    public final List<Location> fixes = new ArrayList<>();
    /**
     * Holds one entry per onLocationChanged call, null included, so it stays in step with fixes.
     */
    public final List<Address> addresses = new ArrayList<>();
    /** The places' names, from the calls that carried them. */
    public final List<String[]> poiNames = new ArrayList<>();
    public final List<Location[]> batches = new ArrayList<>();
    private final Set<DeathRecipient> deathLinks = ConcurrentHashMap.newKeySet();
    private volatile boolean dead;

    @Override
    public void onLocationAvailable(Location[] locations) {
        batches.add(locations);
    }

    @Override
    public void onLocationChanged(Location location, Address address, String[] names) {
        fixes.add(location);
        addresses.add(address);
        // Calls without names add nothing here, so poiNames can be shorter than fixes.
        if (names != null) {
            poiNames.add(names);
        }
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        if (dead) {
            // A dead process's binder refuses the link; a local Binder's method declares no exception.
            throw RecordingListener.<RuntimeException>unchecked(new DeadObjectException());
        }
        deathLinks.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return deathLinks.remove(recipient);
    }

    /** The client's process dies: each death link is told, and no new link can be made. */
    public void die() {
        dead = true;
        // Iterates over a copy and removes each recipient before telling it, so a recipient that
        // unlinks itself does not disturb the loop and none is told twice.
        for (DeathRecipient recipient : List.copyOf(deathLinks)) {
            deathLinks.remove(recipient);
            recipient.binderDied();
        }
    }

    /**
     * Throws a checked exception through a method that declares none: T is inferred as
     * RuntimeException at the call site, so no throws clause is needed, and the cast is erased at
     * run time.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException unchecked(Throwable exception) throws T {
        throw (T) exception;
    }
}
