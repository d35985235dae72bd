/*
 * Declares a callback that receives a result object, or an object plus a boolean flag.
 */
package com.samsung.location.lib;

public abstract interface ResultCallback
{
	public abstract void onResult(Object obj);

	public abstract void onResultUpdate(Object obj, boolean flag);
}
