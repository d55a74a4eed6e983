package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    @Test
    public void listsServersWithIconsAndTapShowsClicked() {
        AppHost host = new AppHost(false);
        Screens.register(host, "main2@example.com");
        Screens.loadData(host);
        List<VPNUServer> servers = VPNUAsyncFacade.getInstance().getServers();
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor("Main2Activity", 5000, () -> host.top() instanceof Main2Activity);
        RecyclerView list = host.top().findViewById(R.id.server_list_bro);
        host.waitFor("the flags", 10000, () -> Screens.icon(Screens.row(list, 3), R.id.list_item_icon).getHeight() == 32);

        assertEquals(servers.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < servers.size(); i++) {
            View row = Screens.row(list, i);
            assertEquals(servers.get(i).getName(), Screens.title(row));
            assertTrue(Screens.icon(row, R.id.list_item_icon).sameAs(servers.get(i).getIconBitmap()));
        }
        assertTrue(Screens.icon(Screens.row(list, 0), R.id.list_item_icon)
                .sameAs(BitmapFactory.decodeResource(list.getResources(), R.drawable.ic_optimal)));

        list.getChildAt(1).performClick();
        host.step();
        assertEquals("Clicked", host.lastToast());
    }
}
