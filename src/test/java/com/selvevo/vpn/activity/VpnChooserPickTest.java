/*
 * Opens the server chooser over a signed-in list and taps its second entry. It then checks that
 * the connect attempt reaches the VPN interface for that server, shows the "VPN interface
 * unavailable" dialog, and that the dialog's negative button leads to the TUN toast.
 */
package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.host.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VpnChooserPickTest {
    @Test
    public void pickInTheServerChooserConnectsToThatServer() {
        AppHost host = new AppHost(false);
        Screens.openServerList(host, "pick@example.com");
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
                ServerChooserDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Waiting for more than one child means position 1 has a laid-out view holder; before
        // that, findViewHolderForAdapterPosition(1) can return null.
        host.waitFor("the chooser's list", 10000, () -> host.top() instanceof ServerChooserDialogActivity
                && ((RecyclerView) host.top().findViewById(R.id.dialog_recycler)).getChildCount() > 1);
        ServerChooserDialogActivity chooser = (ServerChooserDialogActivity) host.top();
        ((RecyclerView) chooser.findViewById(R.id.dialog_recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();

        host.waitFor("the TUN error dialog", 30000, () -> host.top() instanceof BaseDialogActivity
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("VPN interface unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The session name given to the last established builder shows the connection went to the
        // tapped entry, Frankfurt, rather than the list's default.
        assertEquals("Germany, Frankfurt\nFrankfurt\n", ShadowVpnServiceBuilder.lastEstablished().session);
        // Only the negative button is pressed; the following wait then requires the TUN toast it
        // leads to.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitFor("the alert", 10000, () -> "Can not open TUN interface! Please, restart your device!".equals(host.lastToast()));
    }
}
