/*
 * Drives the VPN state controller by broadcasts alone: OpenVPN status reports, enabling and
 * disabling the connection, watchdog alarm firings and boot completion. Each broadcast is followed
 * by host.step() so that the receivers run. The test checks that only changed status codes are
 * relayed to the configurator's STATUS_NOTIFICATION_ACTION. It also checks that exactly one
 * watchdog alarm aimed at VPNUStateController exists while the VPN is enabled, with a 20 s or 120
 * s interval depending on whether the screen is interactive. After a simulated reboot, the alarm
 * returns only if the VPN was left enabled.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VPNUService;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VPNUStateControllerTest {
    private final AppHost host = new AppHost(false);
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void relaysChangedStatusesAndKeepsTheWatchdog() {
        // Status reports from the service reach the configurator only when the code changes.
        List<Integer> relayed = new ArrayList<>();
        // This receiver records each relayed code, and -1 would mark a broadcast without the
        // extra.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent.getIntExtra(VPNUConfigurator.STATUS_KEY, -1));
            }
        }, new IntentFilter(VPNUConfigurator.STATUS_NOTIFICATION_ACTION));
        // Only 2, 3 and 1 are passed on: the second 2 repeats, 0 is not relayed, and the 3 after
        // it matches the last code passed on.
        for (int status : new int[] {2, 2, 3, 0, 3, 1}) {
            send(new Intent(OpenVpnService.OPEN_VPN_STATE_BROADCAST_ACTION)
                    .putExtra(OpenVpnService.OPEN_VPN_STATE_BROADCAST_STATUS_KEY, status));
        }
        assertEquals(Arrays.asList(2, 3, 1), relayed);

        // The watchdog alarm runs while the VPN is enabled, every 20 s.
        send(new Intent(OpenVpnService.ENABLE_VPN_CONNECTION_BROADCAST_ACTION));
        // Enabling schedules the alarm with a 20000 ms interval, and disabling cancels it, leaving
        // no alarm.
        assertEquals(20000, watchdog().interval);
        send(new Intent(OpenVpnService.DISABLE_VPN_CONNECTION_BROADCAST_ACTION));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // A tick with the screen off stretches it to 120 s, with the screen on back to 20 s; each
        // tick brings the VPN service back when it is not running.
        send(new Intent(OpenVpnService.ENABLE_VPN_CONNECTION_BROADCAST_ACTION));
        // With the screen off, a tick reschedules at 120000 ms and starts VPNUService if it is not
        // running.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        tick();
        assertEquals(120000, watchdog().interval);
        assertNotNull(host.service(VPNUService.class));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        // With the screen back on, the next tick restores the 20000 ms interval.
        tick();
        assertEquals(20000, watchdog().interval);

        // After a reboot (no alarms, no pending intents) the watchdog comes back only if it was on.
        reboot();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(20000, watchdog().interval);
        send(new Intent(OpenVpnService.DISABLE_VPN_CONNECTION_BROADCAST_ACTION));
        reboot();
        // With the VPN disabled before this reboot, boot completion schedules nothing.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        host.step();
    }

    private ShadowAlarmManager.ScheduledAlarm watchdog() {
        // Every call to watchdog() also asserts that there is exactly one alarm and that its
        // PendingIntent targets VPNUStateController.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(VPNUStateController.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
        return scheduled.get(0);
    }

    private void tick() {
        // The current watchdog alarm is fired as AlarmManager would fire it, and the host is
        // stepped so that the controller handles it.
        shadowOf(alarms).fireAlarm(watchdog());
        host.step();
    }

    private static void reboot() {
        // Clearing both the scheduled alarms and the saved pending intents leaves nothing behind,
        // as after a restart.
        ShadowAlarmManager.reset();
        ShadowPendingIntent.reset();
    }
}
