/*
 * Exercises the request transport's session handling and the stored credentials. After the host
 * expires every session, a signed-in call still returns the user's info. A request built with
 * setUseSession(false) ends as 2500 both signed out and signed in, because the session error
 * outlasts any renewal. AuthCredentials.save writes the login and session id to SdkPreferences
 * under STORED_AUTH_DATA_SOURCE_KEY, without the password. A custom VpnRequest keeps its headers
 * through copy() and clone().
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import static com.dordezo.androidkeepsolidcommon.SdkCalls.blocking;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.failure;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTransportTest {

    @Test
    public void expiredSessionIsRecoveredWithTheKeptCredentials() throws Exception {
        AppHost host = new AppHost(false);
        String login = signUp(host);
        // Every session the host knows becomes invalid, so the next call meets a session error
        // first.
        AppHost.api().expireSessions();

        // Getting back a user name equal to the login shows that the call recovered instead of
        // failing.
        assertEquals(login, blocking(host, VPNUFacade.getInstance().getAccountManager()::getUserInfo).getUserName());
    }

    @Test
    public void sessionErrorWithoutSessionAnswers2500() {
        AppHost host = new AppHost(false);
        VPNUFacade facade = VPNUFacade.getInstance();
        // accountstatus is built as an API request, and turning its session off makes the server
        // answer it with the session error.
        KSRequest request = facade.getRequestBuilder().buildAPIRequest("accountstatus");
        request.setUseSession(false);

        // With no sign-up, the session error cannot be recovered, and the transport reports 2500
        // with the sign-in-again text.
        KSException error = failure(host, () -> facade.getRequestTransport().sendRequest(request));
        assertEquals(2500, error.getResponse().getResponseCode());
        assertEquals("Your session has expired and could not be restored. Please sign in again.", error.getMessage());
    }

    @Test
    public void sessionErrorThatOutlastsTheRecoveryAnswers2500() throws Exception {
        AppHost host = new AppHost(false);
        signUp(host);
        VPNUFacade facade = VPNUFacade.getInstance();
        // Sent without the session, the call answers 503 again after the session is renewed.
        KSRequest request = facade.getRequestBuilder().buildAPIRequest("accountstatus");
        request.setUseSession(false);

        // Here the session is renewed, but the retried request fails again, so the outcome is the
        // same 2500.
        KSException error = failure(host, () -> facade.getRequestTransport().sendRequest(request));
        assertEquals(2500, error.getResponse().getResponseCode());
    }

    @Test
    public void savedCredentialsKeepTheSessionButNotThePassword() throws Exception {
        // The host is built only for its setup, so no reference to it is kept.
        new AppHost(false);
        AuthCredentials credentials = new AuthCredentials(VPNUFacade.getInstance().getRequestBuilder(),
                "ada@example.com", "secret1");
        credentials.setSessionId("0123abcd");
        // save persists the credentials, and the JSON stored under its key is read back below.
        AuthCredentials.save(credentials);

        JSONObject saved = SdkPreferences.getInstance().getJsonPreference("STORED_AUTH_DATA_SOURCE_KEY");
        assertEquals("ada@example.com", saved.getString("login"));
        assertEquals("0123abcd", saved.getString("sessionID"));
        // The password must not be among the stored keys.
        assertFalse(saved.has("password"));
    }

    @Test
    public void copiesOfACustomRequestKeepItsHeaders() throws Exception {
        new AppHost(false);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer 0123abcd");
        // The cast is needed because the builder returns a KSRequest, while copy() is called on
        // VpnRequest.
        VpnRequest request = (VpnRequest) VPNUFacade.getInstance().getRequestBuilder().buildCustomRequest(
                "http://127.0.0.1/flags/de.png", new HashMap<String, String>(), headers, KSRequest.METHOD.GET);

        // Both copy() and clone() must give headers equal to the original map.
        assertEquals(headers, request.copy().getHeaders());
        assertEquals(headers, ((VpnRequest) request.clone()).getHeaders());
    }
}
