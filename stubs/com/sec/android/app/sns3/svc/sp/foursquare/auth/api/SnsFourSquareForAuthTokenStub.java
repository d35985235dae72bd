/*
 * Stand-in for the sign-in app's side of ISnsFourSquareForAuthToken: a binder that serves the token
 * map it is given. A sign-in service is not rebuilt; the host hands in the map it stands for.
 */
package com.sec.android.app.sns3.svc.sp.foursquare.auth.api;

import android.os.Binder;
import android.os.IBinder;

import java.util.Map;

public class SnsFourSquareForAuthTokenStub extends Binder implements ISnsFourSquareForAuthToken {
    private static final String DESCRIPTOR = ISnsFourSquareForAuthToken.class.getName();
    private final Map tokens;

    public SnsFourSquareForAuthTokenStub(Map tokens) {
        this.tokens = tokens;
        attachInterface(this, DESCRIPTOR);
    }

    public static ISnsFourSquareForAuthToken asInterface(IBinder binder) {
        // A binder from another process gives null here, since no proxy is built for it; an
        // AIDL-generated asInterface would wrap such a binder in a proxy.
        return binder == null ? null : (ISnsFourSquareForAuthToken) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public Map getAuthTokenInfo() {
        return tokens;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
