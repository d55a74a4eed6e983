/*
 * Drives a signed-in ServerListActivity through VPN status broadcasts and checks that its header,
 * status text, start button and shown IP follow each one. First, a real configurator setup on a
 * side thread records the server that the header names. Then the test opens a second list screen
 * while holding the monitor of the VpnServiceConnection singleton. A TextWatcher records which
 * thread sets its first status, and the finished first screen must stop reacting to later
 * broadcasts. report() sends the same broadcast action and status extra that the configurator
 * listens for, then steps the host so receivers run.
 */
package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VpnServiceConnection;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ServerListStatusTest {

    /** The header names the last configured server; status, button and account IP follow the reported VPN status. */
    @Test
    public void headerAndStatusFollowTheConfigurator() throws Exception {
        AppHost host = new AppHost(false);
        ServerListActivity screen = Screens.openServerList(host, "status@example.com");
        // Index 1 of the loaded list; the asserts below expect this server to show as Frankfurt
        // with its own flag bitmap.
        VPNUServer germany = VPNUAsyncFacade.getInstance().getServers().get(1);
        VPNUConfigurator configurator = VPNUFacade.getInstance().getVpnuConfigurator();
        // The app's connect path: setup asks the API for the server's configuration and saves the server as
        // the last configured one (whether the service then accepts it is VpnConnectTest's part).
        AtomicBoolean done = new AtomicBoolean();
        // setup runs on its own thread so that the test thread stays free to step the host in
        // waitFor while setup blocks on its API call.
        new Thread(() -> {
            try {
                configurator.setup(germany, new VPNUProtoConfig(false, VPNUProtoConfig.Transport.TCP));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // done is set even when setup threw, so a failed setup shows up in the asserts that
            // follow rather than as a timeout on "setup".
            done.set(true);
        }).start();
        host.waitFor("setup", 10000, done::get);

        report(host, OpenVpnStatus.STATE_CODE_CONNECTED);
        // The wait is on the IP view; once it reads the region's address, the location, flag,
        // status and button are checked without waiting, on the expectation that one status update
        // sets them together.
        host.waitFor("connected", 10000, () -> text(screen, R.id.tv_server_ip).equals("192.0.2.10"));
        assertEquals("Frankfurt", text(screen, R.id.tv_server_location));
        // Bitmap.sameAs compares size, config and every pixel, so the flag must be the server's
        // own icon, not merely some image.
        assertTrue(Screens.icon(screen.getWindow().getDecorView(), R.id.iv_server_flag).sameAs(germany.getIconBitmap()));
        assertEquals("VPN CONNECTED", text(screen, R.id.tv_status));
        assertEquals("STOP VPN", text(screen, R.id.btnStartVPN));

        report(host, OpenVpnStatus.STATE_CODE_CONNECTING);
        host.waitFor("connecting", 10000, () -> text(screen, R.id.tv_status).equals("Connecting..."));
        assertEquals("PLEASE WAIT...", text(screen, R.id.btnStartVPN));

        report(host, OpenVpnStatus.STATE_CODE_DISABLED);
        // "-" is what the IP view shows without a connection, so this wait marks the DISABLED
        // status being applied.
        host.waitFor("disconnected", 10000, () -> text(screen, R.id.tv_server_ip).equals("-"));
        assertEquals("DISCONNECTED", text(screen, R.id.tv_status));
        assertEquals("START VPN", text(screen, R.id.btnStartVPN));

        // A new screen's first status read reaches its views on the main thread (the read waits
        // while the service connection is held); a closed screen no longer follows the status.
        List<Thread> setters = new CopyOnWriteArrayList<>();
        ServerListActivity next;
        // Holding this monitor keeps the new screen's first status read from finishing before the
        // watcher is attached; otherwise that first setText could happen unseen and the list would
        // stay empty.
        synchronized (VpnServiceConnection.getInstance()) {
            screen.startActivity(new Intent(screen, ServerListActivity.class));
            // One host step creates the started activity, so that it is the top one to cast and
            // hook.
            host.step();
            next = (ServerListActivity) host.top();
            ((TextView) next.findViewById(R.id.tv_status)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) { setters.add(Thread.currentThread()); }
            });
        }
        host.waitFor("the new screen's status", 10000, () -> !setters.isEmpty());
        // The first recorded setter must be the main looper's thread, even though the read that
        // produced the value was held back on the monitor.
        assertEquals(Looper.getMainLooper().getThread(), setters.get(0));
        assertEquals("DISCONNECTED", text(next, R.id.tv_status));
        screen.finish();
        host.step();
        // After the first screen finishes, a CONNECTING broadcast must update only the new screen.
        // The old one keeps DISCONNECTED, which shows it stopped receiving.
        report(host, OpenVpnStatus.STATE_CODE_CONNECTING);
        host.waitFor("connecting", 10000, () -> text(next, R.id.tv_status).equals("Connecting..."));
        assertEquals("DISCONNECTED", text(screen, R.id.tv_status));
    }

    /** Reports a status as the VPN service does: the configurator's status broadcast. */
    private static void report(AppHost host, int status) {
        host.top().getApplicationContext().sendBroadcast(new Intent(VPNUConfigurator.STATUS_NOTIFICATION_ACTION)
                .putExtra(VPNUConfigurator.STATUS_KEY, status));
        host.step();
    }

    private static String text(ServerListActivity screen, int id) {
        // Throws ClassCastException if id is not a TextView, and a NullPointerException if the
        // screen has no such view.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
