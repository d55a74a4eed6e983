/*
 * Walks the VPN configurator through its life cycle against the host in a single test. The steps
 * are prepare, status listeners, overlapping setup, reconnect mode, log pruning, clearing the
 * configuration, onFinish, onLogout and a failed status read. Status reports are simulated by
 * broadcasting STATUS_NOTIFICATION_ACTION with a code under STATUS_KEY and then stepping the host.
 * The order matters: prepare() subscribes to reports before any listener can hear them, and setup
 * needs the server list that is fetched after sign-up. Likewise, the service must be running
 * before onFinish and onLogout are checked. Fields are set in declaration order, so the AppHost
 * exists before the facade is read.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.dordezo.androidkeepsolidcommon.SdkCalls;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VpnServiceConnection;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatusChangedListener;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VPNUService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VpnConfigurationManager;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VpnConfiguratorImplTest {
    private final AppHost host = new AppHost(false);
    private final VPNUConfigurator configurator = VPNUFacade.getInstance().getVpnuConfigurator();
    private final VPNUProtoConfig tcp = new VPNUProtoConfig(false, VPNUProtoConfig.Transport.TCP);

    @Test
    public void configuratorCalls() throws Exception {
        SdkCalls.signUp(host);
        List<VPNUServer> servers = SdkCalls.blocking(host, () -> VPNUFacade.getInstance().getServersManager().getServers());
        SdkCalls.blocking(host, () -> {
            configurator.prepare();
            return null;
        });
        // Indexes 1 and 2 are used as the two servers, so the host's list must have at least three
        // entries.
        VPNUServer germany = servers.get(1);
        VPNUServer netherlands = servers.get(2);

        // Listeners get the status reports that prepare() subscribed to.
        List<Integer> reports = new ArrayList<>();
        OpenVpnStatusChangedListener listener = status -> reports.add(status.getStatusCode());
        configurator.addOnStatusChangedListener(listener);
        // Code 5 arrives while the listener is registered, and 6 is sent after its removal and
        // must not be recorded.
        report(5);
        configurator.removeOnStatusChangedListener(listener);
        report(6);
        assertEquals(Arrays.asList(5), reports);

        // A second setup while the first waits for the API's configinfo answer is refused.
        AtomicReference<Object> first = new AtomicReference<>();
        // The first setup runs on its own thread so that it is still waiting when the second one
        // starts, and the 300 ms sleep is its head start.
        new Thread(() -> {
            try {
                configurator.setup(germany, tcp);
                first.set("done");
            } catch (KSException e) {
                first.set(e);
            }
        }).start();
        Thread.sleep(300);
        KSException second = null;
        try {
            configurator.setup(netherlands, tcp);
        } catch (KSException e) {
            second = e;
        }
        // The overlapping setup is refused with 4006 while the first is still in progress.
        assertEquals(4006, second.getResponse().getResponseCode());
        // The refusal does not disturb the first setup, which completes, and its server becomes
        // the last configured one.
        host.waitFor("the first setup", 10000, () -> first.get() != null);
        assertEquals("done", first.get());
        assertTrue(germany.isSame(configurator.getLastConfiguredServer()));

        SdkCalls.blocking(host, () -> {
            // Mode 2 is expected in SdkPreferences under VPNU_LAST_RECONNECT_MODE.
            configurator.setVpnReconnectMode(2);
            return null;
        });
        assertEquals(2, SdkPreferences.getInstance().getIntPreference("VPNU_LAST_RECONNECT_MODE"));

        // The log directory: older OpenVPN logs (named by their time in ms) are pruned to the newest
        // four and the config names a new one.
        File logs = Files.createTempDirectory("logs").toFile();
        // The six files carry ms values ending in 1 to 6, and only 3 to 6 remain after setup, so
        // the two lowest values are the oldest and are deleted.
        for (int i = 1; i <= 6; i++) {
            new File(logs, "openvpn-log-" + (1700000000000L + i) + ".log").createNewFile();
        }
        // The directory is set before setup, because setup prunes it and writes the log line into
        // the config.
        configurator.setLogDirectory(logs.getPath());
        SdkCalls.blocking(host, () -> {
            configurator.setup(netherlands, tcp);
            return null;
        });
        assertEquals(Arrays.asList("openvpn-log-1700000000003.log", "openvpn-log-1700000000004.log",
                "openvpn-log-1700000000005.log", "openvpn-log-1700000000006.log"), sorted(logs.list()));
        // setup writes the OpenVPN config to android.conf in the app's files directory, and its
        // log line points into the chosen directory with a fresh file name.
        String config = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "android.conf").toPath()));
        assertTrue(config, config.contains("log " + logs.getPath() + "/openvpn-log-"));

        SdkCalls.blocking(host, () -> {
            // Clearing resets both the remembered server and the configuration held by
            // VpnConfigurationManager.
            configurator.clearLastConfiguration();
            return null;
        });
        assertNull(configurator.getLastConfiguredServer());
        assertFalse(VpnConfigurationManager.getInstance().hasConfiguration());

        // onFinish unbinds the service and stops the reports; onLogout also stops the service.
        configurator.addOnStatusChangedListener(listener);
        configurator.onFinish();
        report(7);
        assertEquals(Arrays.asList(5), reports);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(VpnServiceConnection.getInstance()));
        // The service is still running after onFinish, and only onLogout below stops it.
        assertTrue(host.service(VPNUService.class) != null);
        SdkCalls.blocking(host, () -> {
            configurator.onLogout();
            return null;
        });
        host.waitFor("the service to stop", 5000, () -> host.service(VPNUService.class) == null);

        // A service that cannot be bound fails the call instead of leaving it waiting for ever.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), VPNUService.class));
        assertEquals(-1, SdkCalls.failure(host, () -> configurator.getVpnStatus()).getResponse().getResponseCode());
    }

    private void report(int status) {
        // The broadcast is only queued, and host.step() lets the receivers run before the caller
        // checks reports.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(VPNUConfigurator.STATUS_NOTIFICATION_ACTION)
                .putExtra(VPNUConfigurator.STATUS_KEY, status));
        host.step();
    }

    private static List<String> sorted(String[] names) {
        // The array is sorted in place because File.list gives no order, and the expected list is
        // in name order.
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
