package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import static com.dordezo.androidkeepsolidcommon.SdkCalls.blocking;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.failure;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.signUp;
import static org.junit.Assert.assertEquals;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTransportTest {

    @Test
    public void expiredSessionIsRecoveredWithTheKeptCredentials() throws Exception {
        AppHost host = new AppHost(false);
        String login = signUp(host);
        AppHost.api().expireSessions();

        assertEquals(login, blocking(host, VPNUFacade.getInstance().getAccountManager()::getUserInfo).getUserName());
    }

    @Test
    public void sessionErrorWithoutSessionAnswers2500() {
        AppHost host = new AppHost(false);
        VPNUFacade facade = VPNUFacade.getInstance();
        KSRequest request = facade.getRequestBuilder().buildAPIRequest("accountstatus");
        request.setUseSession(false);

        KSException error = failure(host, () -> facade.getRequestTransport().sendRequest(request));
        assertEquals(2500, error.getResponse().getResponseCode());
        assertEquals("Your session has expired and could not be restored. Please sign in again.", error.getMessage());
    }
}
