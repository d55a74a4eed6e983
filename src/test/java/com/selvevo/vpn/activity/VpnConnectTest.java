/*
 * Taps start on a signed-in list and follows the connection until opening the VPN interface fails.
 * Along the way it samples the screen text to see the connecting and route-configuration states.
 * It then checks the addresses, DNS servers, MTU, session name and routes handed to the last
 * established builder. After dismissing the error, it checks that a start tapped on a new screen,
 * before that screen's status read completes, also gets as far as the interface.
 */
package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.host.ShadowVpnServiceBuilder;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VpnServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    @Test
    public void startButtonConnectsThroughTheStandInUntilTheTunHandOff() {
        AppHost host = new AppHost(false);
        ServerListActivity screen = Screens.openServerList(host, "connect@example.com");
        // host.screen() joins the visible fields with " | "; this part appears once the list has
        // its server and status.
        host.waitFor("the status", 10000, () -> host.screen().contains("| Optimal | Disabled"));
        screen.findViewById(R.id.btnStartVPN).performClick();
        // Each distinct screen text is kept once, in the order first seen, so a failing assert
        // lists the sequence the screen went through.
        Set<String> seen = new LinkedHashSet<>();
        // The condition also samples the screen each time it is checked, so intermediate states
        // are collected while waiting.
        host.waitFor("the TUN error dialog", 30000, () -> {
            seen.add(host.screen());
            return host.top() instanceof BaseDialogActivity && ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing();
        });
        String screens = String.join("\n", seen);
        for (String state : Arrays.asList("Connecting... | PLEASE WAIT... | Optimal | Connecting",
                "Connecting... | PLEASE WAIT... | Optimal | Configure routes")) {
            assertTrue(state + " in " + screens, screens.contains(state));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VPN interface unavailable", shadowOf(dialog).getTitle().toString());

        // What the management thread collected from the stand-in went to the interface: the
        // default route in two halves, less the host route to the server (Optimal is nl-ams).
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished();
        assertEquals(Arrays.asList("10.8.0.6/24"), tun.addresses);
        assertEquals(Arrays.asList("10.8.0.1", "10.8.0.2"), tun.dnsServers);
        assertEquals(1500, tun.mtu);
        assertEquals("Netherlands, Amsterdam\nAmsterdam\n", tun.session);
        assertEquals(32, tun.routes.size());
        assertTrue(tun.routes.containsAll(Arrays.asList("0.0.0.0/1", "198.51.100.16/30", "198.51.100.21/32", "224.0.0.0/3")));
        assertTrue(!tun.routes.contains("198.51.100.20/32") && !tun.routes.contains("128.0.0.0/1"));

        // The negative button must lead to the TUN toast, then back to this same screen in its
        // disconnected state.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitFor("the alert", 10000, () -> "Can not open TUN interface! Please, restart your device!".equals(host.lastToast()));
        host.waitFor("the disconnected screen", 10000, () -> host.top() == screen
                && host.screen().contains("DISCONNECTED | START VPN | Optimal | Disabled"));

        // A tap on start before a new screen has read the VPN status (the read waits while the
        // service connection is held) connects as well.
        ServerListActivity next;
        synchronized (VpnServiceConnection.getInstance()) {
            screen.startActivity(new Intent(screen, ServerListActivity.class));
            host.step();
            next = (ServerListActivity) host.top();
            // The click happens while the monitor is still held, so start is pressed before the
            // new screen knows the VPN status.
            next.findViewById(R.id.btnStartVPN).performClick();
        }
        // Comparing against the first dialog keeps the already dismissed one from satisfying this
        // wait.
        host.waitFor("the second TUN error dialog", 30000, () -> host.top() instanceof BaseDialogActivity
                && ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitFor("the disconnected screen", 10000, () -> host.top() == next
                && host.screen().contains("DISCONNECTED | START VPN | Optimal | Disabled"));
    }
}
