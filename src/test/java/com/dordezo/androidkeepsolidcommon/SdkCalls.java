package com.dordezo.androidkeepsolidcommon;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.host.AppHost;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Calls the SDK as a caller would. A blocking call runs on a background thread while the host runs
 * the main looper (Volley delivers there); an Async call's outcome is awaited the same way.
 */
public final class SdkCalls {
    public interface Call<T> {
        T call() throws KSException;
    }

    private SdkCalls() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T blocking(AppHost host, Call<T> call) throws KSException {
        AtomicReference<Object[]> outcome = new AtomicReference<>();
        new Thread(() -> {
            try {
                outcome.set(new Object[] {call.call(), null});
            } catch (Throwable e) {
                outcome.set(new Object[] {null, e});
            }
        }).start();
        host.waitFor("an SDK call", 30000, () -> outcome.get() != null);
        Throwable error = (Throwable) outcome.get()[1];
        if (error instanceof KSException) {
            throw (KSException) error;
        } else if (error != null) {
            throw new AssertionError(error);
        }
        return (T) outcome.get()[0];
    }

    /** The KSException the call fails with. */
    public static KSException failure(AppHost host, Call<?> call) {
        try {
            blocking(host, call);
        } catch (KSException e) {
            return e;
        }
        throw new AssertionError("The call did not fail");
    }

    /** Registers a new account (signed in afterwards) and returns its login. */
    public static String signUp(AppHost host) throws KSException {
        String login = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        blocking(host, () -> VPNUFacade.getInstance().getAuthorizer().registerWithLogin(login, "secret1"));
        return login;
    }

    /** A ResultCallback that checks it is called once, on the main thread. */
    public static final class Delivery<T> implements ResultCallback<T> {
        private volatile Object[] outcome;

        @Override
        public void onResult(T result) {
            deliver(result, null);
        }

        @Override
        public void onError(KSException exception) {
            deliver(null, exception);
        }

        private void deliver(T result, KSException error) {
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            if (outcome != null) {
                fail("Delivered twice");
            }
            outcome = new Object[] {result, error};
        }

        /** Runs the main looper until the outcome arrives and returns the result. */
        @SuppressWarnings("unchecked")
        public T result(AppHost host) {
            host.waitFor("an Async result", 30000, () -> outcome != null);
            if (outcome[1] != null) {
                throw new AssertionError("Async call failed: " + ((KSException) outcome[1]).getMessage());
            }
            return (T) outcome[0];
        }

        public KSException error(AppHost host) {
            host.waitFor("an Async error", 30000, () -> outcome != null);
            if (outcome[1] == null) {
                throw new AssertionError("Async call did not fail");
            }
            return (KSException) outcome[1];
        }
    }
}
