/*
 * Runs the VPN reconnect modes end to end under Robolectric: after sign-up and server setup
 * through the SDK facade, it switches the reconnect mode, announces network arrivals and losses
 * made up by the test to every registered ConnectivityManager callback on a separate handler
 * thread, and watches the status codes the configurator reports. The status listener fills a
 * shared list while the test thread polls it with host.waitFor, so each check is a wait with a
 * timeout. All scenarios run in one method and build on each other: mode, active network and
 * service state carry over from one to the next.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.dordezo.androidkeepsolidcommon.SdkCalls;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnManagerImpl;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VPNUService;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VpnNetworkControllerTest {
    private final AppHost host = new AppHost(false);
    private final VPNUConfigurator configurator = VPNUFacade.getInstance().getVpnuConfigurator();
    private final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Appended from the status listener on SDK threads while the test thread reads it in wait
     * conditions, hence the copy-on-write list; it is cleared before any scenario that waits for a
     * code an earlier scenario already produced.
     */
    private final List<Integer> reports = new CopyOnWriteArrayList<>();
    private Handler connectivityThread;

    @Test
    public void reconnectModesFollowTheNetworkAndAStalledConnectIsRetried() throws Exception {
        SdkCalls.signUp(host);
        // Runs through SdkCalls.blocking so prepare and setup finish before the listener is added;
        // index 1 is the second server in the list.
        SdkCalls.blocking(host, () -> {
            configurator.prepare();
            VPNUServer germany = VPNUFacade.getInstance().getServersManager().getServers().get(1);
            configurator.setup(germany, new VPNUProtoConfig(false, VPNUProtoConfig.Transport.TCP));
            return null;
        });
        configurator.addOnStatusChangedListener(status -> reports.add(status.getStatusCode()));
        HandlerThread thread = new HandlerThread("ConnectivityThread");
        thread.start();
        connectivityThread = new Handler(thread.getLooper());

        // Mode 1 keeps off mobile networks: a connect on one waits (11), a wifi network restarts it.
        setMode(1);
        OpenVpnManagerImpl.getInstance().updateStatus(new OpenVpnStatus(2));
        available(1, ConnectivityManager.TYPE_MOBILE);
        host.waitFor("waiting for network", 5000, () -> reports.contains(11));
        available(2, ConnectivityManager.TYPE_WIFI);
        // Holds only when the first 3 follows the first 11; indexOf returns -1 while no 3 has been
        // reported, which keeps the condition false.
        host.waitFor("the restart", 20000, () -> reports.indexOf(3) > reports.indexOf(11));
        closeTunError();

        // Mode 3 stops the VPN on any change of network.
        setMode(3);
        reports.clear();
        // startVpn does not return until the start ends, so it runs on its own thread while this
        // one waits for status 2 and the enabled service.
        startInBackground();
        host.waitFor("OpenVPN waiting for the server", 10000, () -> reports.contains(2) && service().isVpnEnabled());
        available(3, ConnectivityManager.TYPE_MOBILE);
        host.waitFor("the stop", 10000, () -> reports.contains(1));
        assertFalse(service().isVpnEnabled());

        // The network that takes over from a lost one is followed too: when it goes, mode 3 stops the VPN.
        Network fallback = connectivity.getActiveNetwork();
        lost(ShadowNetwork.newInstance(3));
        // Runs the host for 1.5 s after the loss and before the list is cleared, so any status
        // that loss raises is dropped with the old reports.
        host.runFor(1500);
        reports.clear();
        startInBackground();
        host.waitFor("OpenVPN waiting for the server", 10000, () -> reports.contains(2) && service().isVpnEnabled());
        // Clears the active network info before the fallback is lost, so no network is active when
        // the controller hears of the loss.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        lost(fallback);
        host.waitFor("the stop", 10000, () -> reports.contains(1));
        assertFalse(service().isVpnEnabled());
        available(4, ConnectivityManager.TYPE_MOBILE);

        // A connect that stays in status 2 is stopped and started again after 30 s.
        setMode(0);
        reports.clear();
        long start = System.currentTimeMillis();
        OpenVpnManagerImpl.getInstance().updateStatus(new OpenVpnStatus(2));
        host.waitFor("the retry", 45000, () -> reports.contains(3));
        // Wall time shows the retry was not early: status 3 may appear no sooner than 30 000 ms
        // after status 2 was set.
        assertTrue(System.currentTimeMillis() - start >= 30000);
        closeTunError();
    }

    /**
     * The thread is never joined and its result never checked; the test judges each start only by
     * the statuses reported.
     */
    private void startInBackground() {
        new Thread(() -> {
            try {
                configurator.startVpn();
            } catch (KSException e) {
                // the stop that the test brings about ends this start
            }
        }).start();
    }

    private void setMode(int mode) throws KSException {
        SdkCalls.blocking(host, () -> {
            configurator.setVpnReconnectMode(mode);
            return null;
        });
    }

    /** A network comes up, as ConnectivityManager reports it on its own thread. */
    private void available(int id, int type) {
        Network network = ShadowNetwork.newInstance(id);
        // The shadow's network list is updated before any callback is posted, so a lookup made
        // inside onAvailable already finds the network connected with the given type.
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            connectivityThread.post(() -> callback.onAvailable(network));
        }
    }

    /** A network goes away, as ConnectivityManager reports it on its own thread. */
    private void lost(Network network) {
        shadowOf(connectivity).removeNetwork(network);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            connectivityThread.post(() -> callback.onLost(network));
        }
    }

    /**
     * Used after the mode 1 restart and the mode 0 retry: waits for the interface error dialog,
     * checks its title, dismisses it with the negative button and waits until the last reported
     * status is 1, so the next scenario begins after that start has ended.
     */
    private void closeTunError() {
        host.waitFor("the TUN error dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("VPN interface unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitFor("the start to end", 10000, () -> reports.get(reports.size() - 1) == 1);
    }

    private VPNUService service() {
        return host.service(VPNUService.class);
    }
}
