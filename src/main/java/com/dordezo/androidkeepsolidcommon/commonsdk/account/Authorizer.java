/*
 * Opens, uses and closes the user's session through the shared transport. authorizeWithLogin and
 * registerWithLogin differ only in the action they pass to openSession, which sends the
 * credentials without a session and then reads the account info with the session the transport
 * kept. getUserTeams parses its own answer with the localized KS_ERROR_UNEXPECTED_SERVER_RESPONSE
 * on any shape error. recoverPassword and resendConfirmationEmailForLogin go without a session,
 * since they serve users who are not signed in, and signOut clears the transport's session in a
 * finally block. Each Async variant runs its blocking twin on this instance's CallbackExecutor.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.account;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.Team;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.CallbackExecutor;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in, registration and session calls. Login and registration go without a session; the
 * transport keeps the session id their answer carries, together with the login and password
 * sent, and every later request uses it. Sign-out drops it. The async methods run the blocking
 * ones on a cached thread pool and pass the outcome to the callback.
 */
public class Authorizer implements KSAuthorizer {

    private static final String TAG = Authorizer.class.getSimpleName();
    /**
     * The session this class opens and clears lives in this transport, so other services sharing
     * it see the change.
     */
    private KSTransport transport;
    private CallbackExecutor asyncExecutor;
    private final KSRequestBuilder requestBuilder;

    public Authorizer(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();

        // A separate cached pool per Authorizer; idle threads are not kept forever.
        ExecutorService service = Executors.newCachedThreadPool();
        this.asyncExecutor = new CallbackExecutor(service);
    }

    /**
     * The teams come from the "teams" array of the answer; a bad answer fails with the localized
     * error 1000.
     */
    @Override
    public List<Team> getUserTeams() throws KSException {
        Logger.debug(TAG, "getUserTeams");
        // The teams request comes from buildBvpnCustomRequest, unlike the auth actions below.
        KSResponse response = transport.sendRequest(requestBuilder.buildBvpnCustomRequest(KSRequestBuilder.ACTION_TEAMS));
        try {
            // A body that is not JSON, or one without a "teams" array, both end in the catch
            // below.
            JSONArray teamsJson = new JSONObject(response.getResponseMessage()).getJSONArray("teams");
            List<Team> result = new ArrayList<>();
            for (int i = 0; i < teamsJson.length(); i++) {
                // Team requires "id" and "name"; one entry lacking either fails the whole list
                // with the localized parse error.
                result.add(new Team(teamsJson.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            Logger.error(TAG, "Can not parse teams! " + e.getMessage());
            throw transport.getLocalizedException(KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE);
        }
    }

    @Override
    public KSAccountUserInfo authorizeWithLogin(@NonNull String login, @NonNull String password) throws KSException {
        Logger.debug(TAG, "authorizeWithLogin");
        // Same path as registration; only the action differs.
        return openSession(KSRequestBuilder.ACTION_AUTHORIZE, login, password);
    }

    @Override
    public Future<KSAccountUserInfo> authorizeAsync(@NonNull final String login, @NonNull final String password,
                                                    @Nullable ResultCallback<KSAccountUserInfo> callback) {
        // login and password are final so the Callable can capture them for the pool thread.
        Callable<KSAccountUserInfo> tCallable = new Callable<KSAccountUserInfo>() {
            @Override
            public KSAccountUserInfo call() throws Exception {
                return authorizeWithLogin(login, password);
            }
        };
        return asyncExecutor.submit(tCallable, callback);
    }

    @Override
    public KSAccountUserInfo registerWithLogin(@NonNull String login, @NonNull String password) throws KSException {
        Logger.debug(TAG, "registerWithLogin");
        // Registration also signs the user in: openSession leaves the new session in the transport
        // and returns the account info.
        return openSession(KSRequestBuilder.ACTION_REGISTER, login, password);
    }

    @Override
    public Future<KSAccountUserInfo> registerAsync(@NonNull final String login, @NonNull final String password,
                                                   @Nullable ResultCallback<KSAccountUserInfo> callback) {
        Callable<KSAccountUserInfo> tCallable = new Callable<KSAccountUserInfo>() {
            @Override
            public KSAccountUserInfo call() throws Exception {
                return registerWithLogin(login, password);
            }
        };
        return asyncExecutor.submit(tCallable, callback);
    }

    /**
     * Sends login and password with the given auth action and no session. The transport keeps the
     * session of the answer, and the account info is then read with it. An empty login or password
     * fails with the localized 3001 and sends nothing.
     */
    @NonNull
    private KSAccountUserInfo openSession(@NonNull String action, String login, String password) throws KSException {
        // TextUtils.isEmpty is true for null and for "", so either leaves the transport untouched
        // and no request goes out.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            throw transport.getLocalizedException(KSResponse.KS_ERROR_NOT_LOGGED_IN);
        }

        KSRequest request = requestBuilder.buildAuthRequest(action);
        request.putParameterObject("login", login);
        request.putParameterObject("password", password);
        // Turned off so no earlier session is sent with the credentials.
        request.setUseSession(false);
        // The answer is not read here; the step that matters is the session the transport keeps
        // from it, which the next request needs, so this order must stay.
        transport.sendRequest(request);

        // This request does not turn the session off, so it reads the account of the session just
        // opened.
        KSResponse response = transport.sendRequest(requestBuilder.buildAuthRequest(KSRequestBuilder.ACTION_ACCOUNT_INFO));
        try {
            // A body that is not JSON, or user info of the wrong shape, both end as the localized
            // parse error.
            return new KSAccountUserInfo(new JSONObject(response.getResponseMessage()));
        } catch (JSONException e) {
            Logger.error(TAG, "Can not parse user info! " + e.getMessage());
            throw transport.getLocalizedException(KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE);
        }
    }

    @Override
    public boolean recoverPassword(@NonNull String login) throws KSException {
        Logger.debug(TAG, "recoverPassword");
        KSRequest request = requestBuilder.buildAuthRequest(KSRequestBuilder.ACTION_RECOVER_PASSWORD);
        request.putParameterObject("login", login);
        // Sent without a session, since a user recovering a password is not signed in.
        request.setUseSession(false);
        return transport.sendRequest(request).isResultSuccessful();
    }

    @Override
    public Future<Boolean> recoverPasswordAsync(@NonNull final String login, @Nullable ResultCallback<Boolean> callback) {
        Callable<Boolean> tCallable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return recoverPassword(login);
            }
        };
        return asyncExecutor.submit(tCallable, callback);
    }

    /**
     * Ends the session on the server. The transport drops its session whatever the answer, so
     * the user is signed out locally even when the request fails.
     */
    @Override
    public boolean signOut() throws KSException {
        Logger.debug(TAG, "signOut");
        try {
            // The result is the response's success flag; the body is not parsed.
            return transport.sendRequest(requestBuilder.buildAuthRequest(KSRequestBuilder.ACTION_SIGN_OUT)).isResultSuccessful();
        } finally {
            // Runs when sendRequest throws as well; the exception still reaches the caller after
            // the session is cleared.
            transport.cleanSession();
        }
    }

    @Override
    public Future<Boolean> signOutAsync(@Nullable ResultCallback<Boolean> callback) {
        Callable<Boolean> tCallable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return signOut();
            }
        };
        return asyncExecutor.submit(tCallable, callback);
    }

    @Override
    public boolean resendConfirmationEmailForLogin(@NonNull String login) throws KSException {
        Logger.debug(TAG, "resendConfirmationEmailForLogin");
        KSRequest request = requestBuilder.buildAuthRequest(KSRequestBuilder.ACTION_RESEND_CONFIRMATION_EMAIL);
        request.putParameterObject("login", login);
        // Without a session, so it works before the account is confirmed and signed in.
        request.setUseSession(false);
        return transport.sendRequest(request).isResultSuccessful();
    }

    @Override
    public Future<Boolean> resendConfirmationEmailForLoginAsync(@NonNull final String login, @Nullable ResultCallback<Boolean> callback) {
        Callable<Boolean> tCallable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return resendConfirmationEmailForLogin(login);
            }
        };
        // The Future carries the same Boolean the blocking call returns, or its failure.
        return asyncExecutor.submit(tCallable, callback);
    }
}
