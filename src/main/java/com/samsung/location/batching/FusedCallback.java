package com.samsung.location.batching;

import com.samsung.location.lib.ResultCallback;

/**
 * Callback interface for batching receivers.
 */
public interface FusedCallback extends ResultCallback{
}
