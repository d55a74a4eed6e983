/*
 * Runs the authorizer against the local API host after a fresh sign-up, using the SdkCalls
 * helpers. blocking runs a synchronous call and returns its value, and failure returns the
 * KSException the call throws. A Delivery collects an Async callback's outcome, which is read back
 * with result(host) or error(host). The first test reads the user's teams and then asks twice for
 * the confirmation mail, and the second ask fails. The second test signs out and shows that a
 * later call fails with 3001. Each test builds its own AppHost before it reads VPNUFacade.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.account;

import static com.dordezo.androidkeepsolidcommon.SdkCalls.blocking;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.failure;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordezo.androidkeepsolidcommon.SdkCalls.Delivery;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.Team;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthorizerTest {

    @Test
    public void teamsAndConfirmationMail() throws Exception {
        AppHost host = new AppHost(false);
        // signUp returns the login it registered, which the resend calls below need.
        String login = signUp(host);
        KSAuthorizer authorizer = VPNUFacade.getInstance().getAuthorizer();

        // Two teams come back, and get(0) relies on the list's order to find the one with id "1".
        List<Team> teams = blocking(host, authorizer::getUserTeams);
        assertEquals(2, teams.size());
        assertEquals("1", teams.get(0).getId());
        assertEquals("Selvevo Europe", teams.get(0).getName());

        // The synchronous resend goes first and answers true, so the Async call that follows is
        // the one expected to fail.
        assertTrue(blocking(host, () -> authorizer.resendConfirmationEmailForLogin(login)));
        // Once confirmed, the server refuses another mail; the Async form hands that to onError.
        Delivery<Boolean> again = new Delivery<>();
        // The Async form reports the refusal through the Delivery's error side, not by throwing.
        authorizer.resendConfirmationEmailForLoginAsync(login, again);
        KSException error = again.error(host);
        assertEquals(301, error.getResponse().getResponseCode());
        assertEquals("This e-mail address has already been confirmed.", error.getMessage());
        // The account info agrees with the refusal, because it no longer asks for confirmation.
        assertFalse(blocking(host, VPNUFacade.getInstance().getAccountManager()::getUserInfo).isNeedConfirmation());
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        AppHost host = new AppHost(false);
        signUp(host);
        KSAuthorizer authorizer = VPNUFacade.getInstance().getAuthorizer();

        Delivery<Boolean> signOut = new Delivery<>();
        // The sign-out result arrives through the Delivery and must be true before the session
        // check below means anything.
        authorizer.signOutAsync(signOut);
        assertTrue(signOut.result(host));

        // Nothing is sent without a session: the localized 3001.
        KSException error = failure(host, authorizer::getUserTeams);
        // 3001 comes back with its localized sign-in text rather than raw server text.
        assertEquals(3001, error.getResponse().getResponseCode());
        assertEquals("You are not signed in. Please enter your e-mail and password.", error.getMessage());
    }
}
