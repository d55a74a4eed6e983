/*
 * Checks how the API transport and UrlRotator recover when a primary URL does not answer.
 * withDeadPrimaryUrlFirst sets the vpnu.urls.primary system property to a dead address followed by
 * the working local one. It then re-initializes the rotator and restores the property afterwards.
 * In the first test the rotator starts on the dead URL, the call fails there and is sent again,
 * and the rotator ends on 127.0.0.1. In the second test a call on another thread fails on the dead
 * URL while detectUrlWithTimeout moves the rotator on. That delayed failure is still retried
 * against the new current URL.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import static com.dordezo.androidkeepsolidcommon.SdkCalls.blocking;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni.UrlRotator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApiTransportTest {

    @Test
    public void failedRequestIsSentAgainToTheNextWorkingUrl() throws Exception {
        AppHost host = new AppHost(false);
        String login = signUp(host);
        withDeadPrimaryUrlFirst(() -> {
            // Right after initialize, the current primary URL is the first one in the list, which
            // is the dead one.
            assertEquals("http://127.0.0.2", UrlRotator.getCurrentURL(UrlRotator.MODE_PRIMARY));

            // The status still carries the user's name, although the first attempt went to the
            // dead URL.
            assertEquals(login, blocking(host, VPNUFacade.getInstance().getAccountManager()::getStatus).getVpnUsername());
            // The failed attempt has moved the rotator to the working URL.
            assertEquals("http://127.0.0.1", UrlRotator.getCurrentURL(UrlRotator.MODE_PRIMARY));
            return null;
        });
    }

    @Test
    public void failureHandledAfterTheRotatorMovedOnIsSentAgainToTheCurrentUrl() throws Exception {
        AppHost host = new AppHost(false);
        String login = signUp(host);
        KSAccountManager account = VPNUFacade.getInstance().getAccountManager();
        withDeadPrimaryUrlFirst(() -> {
            AtomicReference<Object> outcome = new AtomicReference<>();
            // The call runs off the main thread so that the test can act while the call's failure
            // is pending, and outcome receives either the status or the KSException.
            new Thread(() -> {
                try {
                    outcome.set(account.getStatus());
                } catch (KSException e) {
                    outcome.set(e);
                }
            }).start();
            // The call has gone to the dead URL and its failure waits on the main looper, while
            // another request's failure moves the rotator on.
            for (int i = 0; i < 3000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                // The loop polls for up to 3000 times 10 ms, about 30 s, until the main looper has
                // a queued message, which marks the failure as waiting.
                Thread.sleep(10);
            }
            // detectUrlWithTimeout moves the rotator while the call's failure is still queued, and
            // it must return true.
            assertTrue(UrlRotator.detectUrlWithTimeout(UrlRotator.MODE_PRIMARY));

            // waitFor allows up to 30000 ms for the thread to store its outcome before the status
            // is read.
            host.waitFor("the account status", 30000, () -> outcome.get() != null);
            assertEquals(login, ((KSAccountStatus) outcome.get()).getVpnUsername());
            return null;
        });
    }

    /** Runs the body with two primary URLs: the first, 127.0.0.2, is dead; the second is the stand-in. */
    private static void withDeadPrimaryUrlFirst(Callable<Void> body) throws Exception {
        // The old value is kept so that the finally block can put it back for later tests.
        String urls = System.getProperty("vpnu.urls.primary");
        System.setProperty("vpnu.urls.primary", "http://127.0.0.2,http://127.0.0.1");
        try {
            // The rotator is initialized again after the property changes, so it starts from the
            // two-URL list.
            UrlRotator.initialize(RuntimeEnvironment.getApplication());
            body.call();
        } finally {
            System.setProperty("vpnu.urls.primary", urls);
        }
    }
}
