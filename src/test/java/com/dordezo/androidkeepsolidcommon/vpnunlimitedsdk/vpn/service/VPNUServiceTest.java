package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.dordezo.androidkeepsolidcommon.SdkCalls;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.VpnBroadcastActions;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VPNUServiceTest {
    private final AppHost host = new AppHost(false);

    @Test
    public void notificationActionsRevokeAndRecovery() throws Exception {
        SdkCalls.signUp(host);
        SdkCalls.blocking(host, () -> {
            VPNUFacade.getInstance().getVpnuConfigurator().prepare();
            VPNUServer germany = VPNUFacade.getInstance().getServersManager().getServers().get(1);
            VPNUFacade.getInstance().getVpnuConfigurator().setup(germany, new VPNUProtoConfig(false, VPNUProtoConfig.Transport.TCP));
            return null;
        });
        assertEquals("Disabled [Connect, Cancel]", notification());
        // Only this app reaches the notification's actions: the service takes them not exported.
        List<Integer> flags = new ArrayList<>();
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(VpnBroadcastActions.getInstance().toggleVpnBroadcastAction)) {
                flags.add(receiver.flags);
            }
        }
        assertEquals(Arrays.asList(Context.RECEIVER_NOT_EXPORTED), flags);

        // Toggle starts the VPN: the notification follows the connection with the stand-in.
        host.runFor(1100);
        notificationAction(0).send();
        host.waitFor("connecting", 10000, () -> notification().equals("Connecting [Disconnect, Cancel]")
                && host.service(VPNUService.class).isVpnEnabled());

        // The system revokes the VPN: the service disables it.
        VPNUService service = host.service(VPNUService.class);
        service.onRevoke();
        assertFalse(service.isVpnEnabled());
        host.waitFor("disabled", 10000, () -> notification().equals("Disabled [Connect, Cancel]"));

        // Restarted by the system with the VPN on but OpenVPN gone, the service reconnects.
        VpnConfigurationManager.getInstance().enableConfiguration();
        VPNUService.startVpnServiceAsync(RuntimeEnvironment.getApplication());
        host.waitFor("the recovery", 10000, () -> notification().equals("Connecting [Disconnect, Cancel]"));
        host.waitFor("the TUN error dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitFor("disabled", 10000, () -> notification().equals("Disabled [Connect, Cancel]"));

        // Cancel stops the service: it is no longer started, and it ends once the app lets it go.
        host.runFor(1100);
        notificationAction(1).send();
        ActivityManager activities = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        host.waitFor("the stop", 10000, () -> !activities.getRunningServices(1).get(0).started);
        VPNUFacade.getInstance().getVpnuConfigurator().onFinish();
        host.waitFor("the service to end", 10000, () -> host.service(VPNUService.class) == null);

        // Stopping the service once it no longer runs returns at once.
        SdkCalls.blocking(host, () -> {
            VPNUService.stopVpnService(RuntimeEnvironment.getApplication());
            return null;
        });
    }

    private static Notification last() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(3000);
    }

    /** The status text and the action titles of the service's notification. */
    private static String notification() {
        Notification notification = last();
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            actions.add(action.title.toString());
        }
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + actions;
    }

    private static android.app.PendingIntent notificationAction(int index) {
        return last().actions[index].actionIntent;
    }
}
