/*
 * Keeps one account's login, password and session id and turns them into an authorization request.
 * createRequest takes one of two paths: with a KSAuthDelegate set it sends the delegate's action
 * and parameters, otherwise a "login" action with login and password. save stores only the login
 * and session id as JSON in SdkPreferences under a fixed key. The session id is never filled in
 * here, so callers set it with setSessionId before save; if it is null, org.json leaves the
 * sessionID entry out.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthCredentials {
    private String login;
    private String password;
    private String sessionId;
    private KSAuthDelegate authDelegate;
    private KSRequestBuilder requestBuilder;

    public AuthCredentials(KSRequestBuilder requestBuilder, String login, String password) {
        this.requestBuilder = requestBuilder;
        this.login = login;
        this.password = password;
    }

    public static void save(AuthCredentials authCredentials) {
        try {
            // A JSONException is only printed, so nothing is saved and the caller is not told.
            SdkPreferences.getInstance().saveJsonPreference("STORED_AUTH_DATA_SOURCE_KEY", authCredentials.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The password stays in memory only: what is stored is the login and the session.
        json.put("login", login);
        json.put("sessionID", sessionId);
        return json;
    }

    public KSRequest createRequest() throws KSException {
        KSRequest result;

        if (authDelegate != null) {
            KSAuthDelegate.Response response = authDelegate.resolveCustomAuthorizationWithHandler();

            // A null answer from the delegate becomes a KSException carrying
            // KS_ERROR_SESSION_DEATH_CANT_RECOVER.
            if (response == null) {
                throw new KSException(new TransportResponse(KSResponse.KS_ERROR_SESSION_DEATH_CANT_RECOVER));
            }

            result = requestBuilder.buildAuthRequest(response.getAction(), response.getAuthParams());
        } else {
            result = requestBuilder.buildAuthRequest("login");

            result.putParameterObject("login", login);
            result.putParameterObject("password", password);
        }
        // The action-based VpnRequest constructor turns useSession on, so both paths switch it off
        // here and the auth call is sent without a session.
        result.setUseSession(false);
        return result;
    }

    public void setAuthDelegate(KSAuthDelegate authDelegate) {
        this.authDelegate = authDelegate;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
