/*
 * Stand-in for the interface of the device's sign-in app that hands out the Foursquare client id,
 * secret and access token. Only the member that FoursquareAuthConnection calls.
 */
package com.sec.android.app.sns3.svc.sp.foursquare.auth.api;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface ISnsFourSquareForAuthToken extends IInterface {
    Map getAuthTokenInfo() throws RemoteException;
}
