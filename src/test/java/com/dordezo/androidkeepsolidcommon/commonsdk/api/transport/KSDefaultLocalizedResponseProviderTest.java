/*
 * Checks the text attached to failed responses. A server-side failure reaches the caller already
 * localized, and the facade's response container maps raw codes to messages directly.
 * getLocalizedResponse takes a TransportResponse built from a code, with or without raw text, and
 * its result's getResponseMessage is the text for the user. With code 323, the raw text "raw" is
 * replaced. A code with no text of its own, such as 4000, falls back to a generic message, while
 * 500 gets a server-error message that includes the code.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import static com.dordezo.androidkeepsolidcommon.SdkCalls.failure;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.signUp;
import static org.junit.Assert.assertEquals;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.TransportResponse;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KSDefaultLocalizedResponseProviderTest {

    @Test
    public void failedResponsesCarryTheTextForTheirCode() throws Exception {
        AppHost host = new AppHost(false);
        // Registering the login that signUp just created is what makes the server answer 310.
        String login = signUp(host);
        VPNUFacade facade = VPNUFacade.getInstance();

        // A failure the server answers, localized on its way to the caller.
        KSException exists = failure(host, () -> facade.getAuthorizer().registerWithLogin(login, "secret1"));
        assertEquals(310, exists.getResponse().getResponseCode());
        assertEquals("An account with this e-mail address already exists.", exists.getMessage());

        // The container is used directly here, with no request sent.
        LocalizedResponseProvider provider = facade.getResponsesContainer();
        assertEquals("This account cannot be used with Sample Tunnel.",
                provider.getLocalizedResponse(new TransportResponse(323, "raw")).getResponseMessage());
        assertEquals("This account has been blocked. Please contact support@examplecorp.example.",
                provider.getLocalizedResponse(new TransportResponse(313)).getResponseMessage());
        assertEquals("Server error (code 500). Please try again later.",
                provider.getLocalizedResponse(new TransportResponse(500)).getResponseMessage());
        assertEquals("An unknown error occurred. Please try again.",
                provider.getLocalizedResponse(new TransportResponse(4000)).getResponseMessage());
    }
}
