/*
 * Starts a connection by tapping the second server in the list and waits until a miniopenvpn child
 * process runs. It then stops the VPN through VPNUAsyncFacade. The stop must report true, disable
 * the saved configuration and end the process. The pending start must fail with its
 * internal-exception toast while the screen returns to the disconnected state.
 */
package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VpnConfigurationManager;
import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VpnDisconnectTest {
    @Test
    public void stopWhileConnectingDisablesTheConfigurationAndStopsOpenVpn() throws KSException {
        AppHost host = new AppHost(false);
        ServerListActivity screen = Screens.openServerList(host, "disconnect@example.com");
        host.waitFor("the status", 10000, () -> host.screen().contains("| Optimal | Disabled"));
        RecyclerView list = screen.findViewById(R.id.scrollableview);
        // Tapping position 1, Germany, starts a connection to it; the wait below looks for that
        // name in the screen text.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.waitFor("OpenVPN waiting for the server", 15000, () -> host.screen().contains("Germany | Connecting")
                && openVpnRuns());

        AtomicReference<Object> stopped = new AtomicReference<>();
        // The listener stores the stop's result in stopped; the wait then checks for any non-null
        // value, and the assert requires it to be true.
        VPNUAsyncFacade.getInstance().stopVpnAsync(Screens.listener(stopped));
        host.waitFor("the stop", 10000, () -> stopped.get() != null);
        assertEquals(true, stopped.get());
        assertFalse(VpnConfigurationManager.getInstance().getConfiguration().isEnabled());
        host.waitFor("OpenVPN to end", 5000, () -> !openVpnRuns());
        // The start that was waiting for OpenVPN ends too, and the screen shows the status.
        host.waitFor("the disconnected screen", 10000,
                () -> host.screen().contains("DISCONNECTED | START VPN | Optimal | Germany | Disabled"));
        assertEquals("Vpn service was not started due to internal exception!", host.lastToast());
    }

    private static boolean openVpnRuns() {
        // Looks only at direct children of the test JVM; a process whose command is unknown counts
        // as "" and so never matches the suffix.
        return ProcessHandle.current().children().anyMatch(p -> p.info().command().orElse("").endsWith("/miniopenvpn"));
    }
}
