package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.selvevo.vpn.utils.PreferencesManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerChooserDialogActivityTest {

    @Test
    public void authorizesListsAndClosesOnBackOrOutsideTouch() throws Exception {
        AppHost host = new AppHost(false);
        // Registered through the SDK's authorizer, not the app's facade: the dialog has to authorize.
        LoginActivityTest.register(host, "chooser@example.com", Screens.PASSWORD);

        PreferencesManager.getInstance().storeCredentials("chooser@example.com", Screens.PASSWORD);
        Activity dialog = open(host);
        RecyclerView list = dialog.findViewById(R.id.dialog_recycler);
        host.waitFor("the servers", 10000, () -> list.getAdapter().getItemCount() > 0);
        assertTrue(VPNUAsyncFacade.getInstance().isAuthorized());
        List<VPNUServer> servers = VPNUAsyncFacade.getInstance().getServers();
        assertEquals(servers.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < servers.size(); i++) {
            assertEquals(servers.get(i).getName(), Screens.title(Screens.row(list, i)));
        }
        assertEquals(View.GONE, dialog.findViewById(R.id.indeterminate_progress_bar).getVisibility());
        host.waitFor("the status", 10000, () -> !subtitles(list).isEmpty());

        dialog.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.step();
        assertTrue(dialog.isFinishing());
        // Closed, the dialog no longer follows the status.
        String shown = subtitles(list);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(VPNUConfigurator.STATUS_NOTIFICATION_ACTION)
                .putExtra(VPNUConfigurator.STATUS_KEY, OpenVpnStatus.STATE_CODE_CONNECTING));
        host.step();
        assertEquals(shown, subtitles(list));

        Activity again = open(host);
        long now = SystemClock.uptimeMillis();
        again.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -100, -100, 0));
        again.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -100, -100, 0));
        host.step();
        assertTrue(again.isFinishing());
    }

    private static String subtitles(RecyclerView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.append(((TextView) Screens.row(list, i).findViewById(R.id.list_item_description)).getText());
        }
        return texts.toString();
    }

    private static Activity open(AppHost host) {
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
                ServerChooserDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        return host.top();
    }
}
