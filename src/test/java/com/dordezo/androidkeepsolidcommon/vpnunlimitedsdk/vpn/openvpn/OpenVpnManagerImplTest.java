/*
 * Tests the shared OpenVpnManagerImpl instance: how its StartListener turns thread statuses into
 * the release of a start semaphore and an error response code, how stop treats a
 * waiting-for-network status, and that a start whose management socket cannot be opened fails the
 * same way on every attempt. Each test gets the same object from getInstance, so state set by one
 * test is still there in the next.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnManagerImplTest {

    @Test
    public void startWaitsForATerminalStatusAndMapsErrorsToResponseCodes() throws Exception {
        OpenVpnManagerImpl manager = OpenVpnManagerImpl.getInstance();
        List<Integer> relayed = new ArrayList<>();
        manager.setStatusChangedListener(status -> relayed.add(status.getStatusCode()));

        OpenVpnManagerImpl.StartListener listener = manager.new StartListener();
        // The test takes the permit first, so a later tryAcquire succeeds only if the listener has
        // released it.
        listener.getSemaphore().acquire();
        // Statuses short of a result, 11, 1 and 0 included, and an IOException through onError do
        // not release it, though each status is passed on to the manager.
        for (int code : new int[]{2, 3, 4, 5, 6, 11, 1, 0}) {
            listener.onStatusChanged(new OpenVpnStatus(code));
        }
        listener.onError(new IOException("socket"));
        assertFalse(listener.getSemaphore().tryAcquire());
        // The manager keeps the last status the listener forwarded, here 0.
        assertEquals(0, manager.getStatus().getStatusCode());

        listener.onStatusChanged(new OpenVpnStatus(7));
        // Status 7 marks the start as done without error and frees the permit.
        assertTrue(listener.isStarted());
        assertNull(listener.getError());
        assertTrue(listener.getSemaphore().tryAcquire());
        // released once only
        listener.onStatusChanged(new OpenVpnStatus(7));
        listener.onFinished();
        assertFalse(listener.getSemaphore().tryAcquire());

        // Pairs of failing status and the response code getError must carry: 8 gives 4004, 9 gives
        // 4005, 10 gives 4007.
        int[][] errors = {{8, 4004}, {9, 4005}, {10, 4007}};
        for (int[] error : errors) {
            listener = manager.new StartListener();
            listener.getSemaphore().acquire();
            listener.onStatusChanged(new OpenVpnStatus(error[0]));
            assertFalse(listener.isStarted());
            assertEquals(error[1], listener.getError().getResponseCode());
            assertTrue(listener.getSemaphore().tryAcquire());
        }
        // a thread that finishes first releases start with no error
        listener = manager.new StartListener();
        listener.getSemaphore().acquire();
        listener.onFinished();
        assertTrue(listener.getSemaphore().tryAcquire());
        assertFalse(listener.isStarted());
        assertNull(listener.getError());

        // Every status handed to any listener is relayed in order, the repeated 7 included; the
        // onError and onFinished calls add nothing.
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 11, 1, 0, 7, 7, 8, 9, 10), relayed);
    }

    @Test
    public void stopDisablesUnlessWaitingForNetwork() {
        OpenVpnManagerImpl manager = OpenVpnManagerImpl.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        manager.updateStatus(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK));
        manager.stop();
        assertEquals(OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK, manager.getStatus().getStatusCode());
        manager.updateStatus(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_CONNECTED));
        manager.stop();
        assertEquals(OpenVpnStatus.STATE_CODE_DISABLED, manager.getStatus().getStatusCode());
    }

    @Test
    public void startThatCannotOpenTheManagementSocketLeavesNothingStarted() throws Exception {
        OpenVpnManagerImpl manager = OpenVpnManagerImpl.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        // The parent directory named missing does not exist, so no socket can be created at this
        // path.
        String socket = Files.createTempDirectory("mgmt") + "/missing/VPNUOpenVpnMGMSocket";
        OpenVpnConfiguration config = new OpenVpnConfiguration("/files/android.conf", "/files/miniopenvpn",
                "/lib", socket, "de1.example", "Germany", "Berlin");
        // a second attempt fails the same way instead of being taken for a running session
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                manager.start(null, config);
                fail("started without a management socket");
            } catch (KSException e) {
                // 4003 is the response code a failed management socket open is reported with.
                assertEquals(4003, e.getResponse().getResponseCode());
            }
        }
        // stop after both failures must still leave the status disabled.
        manager.stop();
        assertEquals(OpenVpnStatus.STATE_CODE_DISABLED, manager.getStatus().getStatusCode());
    }
}
