/*
 * Adds a client-death notification to the result callbacks it extends.
 */
package com.samsung.location.currentlocation;

import com.samsung.location.lib.ResultCallback;

public interface ClientListener extends ResultCallback {
    void onClientDied(Object obj);
}
