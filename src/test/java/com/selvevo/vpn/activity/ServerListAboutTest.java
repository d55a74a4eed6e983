/*
 * Robolectric test that opens the server list screen, picks About from its options menu, checks
 * that the alert dialog shows the app name as its title and the support text in its message, and
 * checks that a click on the positive button closes the dialog.
 */
package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerListAboutTest {

    @Test
    public void aboutMenuShowsTheDialog() {
        AppHost host = new AppHost(false);
        ServerListActivity screen = Screens.openServerList(host, "about@example.com");
        // clickMenuItem returns whether the activity handled the item, so this assertion also
        // proves the screen reacts to action_about.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_about));
        host.step();

        // getLatestAlertDialog gives the most recently created AlertDialog, so nothing else may
        // open one between the menu click and this line.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Help us keep alive"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The host is stepped again after the click before the dialog's state is read.
        host.step();
        assertFalse(dialog.isShowing());
    }
}
