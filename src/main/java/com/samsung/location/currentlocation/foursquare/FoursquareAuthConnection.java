/*
 * Fetches client credentials and an access token from a bound auth-token service and keeps them
 * for later use. bindAuthService starts the binding. onServiceConnected reads the token map,
 * stores the three values, posts MSG_AUTH_TOKEN_READY to the shared LocationMessageHandler and
 * unbinds at once, so the connection lasts for that one read. Callers check hasAuthInfo before
 * relying on the getters.
 */
package com.samsung.location.currentlocation.foursquare;

import static com.samsung.location.lib.LocationMessageHandler.MSG_AUTH_TOKEN_READY;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.samsung.location.lib.LocationMessageHandler;
import com.samsung.location.lib.LogManager;
import com.sec.android.app.sns3.svc.sp.foursquare.auth.api.ISnsFourSquareForAuthToken;
import com.sec.android.app.sns3.svc.sp.foursquare.auth.api.SnsFourSquareForAuthTokenStub;

import java.util.Map;

public class FoursquareAuthConnection
  implements ServiceConnection
{
  private static final String TAG = "FsForAuthtokenConnection";
  private String accessToken;
  private Context context;
  private String clientId = null;
  private String clientSecret = null;

  private ISnsFourSquareForAuthToken authService = null;
  private LocationMessageHandler handler;

  public FoursquareAuthConnection(Context context)
  {
    this.context = context;
    handler = LocationMessageHandler.getInstance();
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getAccessToken() {
    return accessToken;
  }

  /**
   * True only when both client id and secret were received; the access token is not checked.
   */
  public boolean hasAuthInfo() {
    boolean result = true;
    if ((clientId == null) || (clientSecret == null)) {
      result = false;
      LogManager.log("don't acquire foursquare auth info.", 2, false);
    }
    return result;
  }

  public void bindAuthService() {
    try {
      Intent authIntent = new Intent(ISnsFourSquareForAuthToken.class.getName());
      authIntent.setClassName("com.sec.android.app.sns3", "com.sec.android.app.sns3.svc.sp.foursquare.SnsFsServiceForAuthToken");

      // Flag 1 is BIND_AUTO_CREATE, so the service is created if it is not already running.
      context.bindService(authIntent, this, 1);
    }
    catch (Exception e) {
      LogManager.logWithTag("FsForAuthtokenConnection", "initialize got exception\n" + e, 5, true);
      e.printStackTrace();
      context.unbindService(this);
    }
  }

  public void onServiceConnected(ComponentName name, IBinder boundService)
  {
    authService = SnsFourSquareForAuthTokenStub.asInterface(boundService);

    LogManager.log("onServiceConnected mSnsFoursquarreAuth :" + authService, 2, false);

    Map tokenMap = null;
    if (authService != null) {
      try {
        // A RemoteException leaves tokenMap null, so no ready message is sent, but the service is
        // still unbound.
        tokenMap = authService.getAuthTokenInfo();
      } catch (RemoteException e) {
        e.printStackTrace();
      }

      if (tokenMap != null) {
        clientId = ((String)tokenMap.get("client_id"));
        clientSecret = ((String)tokenMap.get("client_secret"));
        accessToken = ((String)tokenMap.get("access_token"));
        LogManager.log("CLIENT_ID" + clientId, 2, false);
        LogManager.log("CLIENT_SECRET" + (clientSecret == null ? " null" : " received"), 2, false);
        LogManager.log("ACCESS_TOKEN" + (accessToken == null ? " null" : " received"), 2, false);

        // Posted even when some of the three values were missing from the map.
        handler.sendEmptyMessage(MSG_AUTH_TOKEN_READY);
      }

      context.unbindService(this);
    }
  }

  public void onServiceDisconnected(ComponentName comp)
  {
    authService = null;
  }
}
