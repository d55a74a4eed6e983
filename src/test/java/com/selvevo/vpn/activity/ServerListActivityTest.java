/*
 * Robolectric test of ServerListActivity. It checks that each row shows a server's name and a
 * flag, using the bundled optimal icon for the optimal entry and the image fetched from the
 * server's icon URL for the others. It checks that the header shows a disconnected state and that
 * a banner ad id is stored in private preferences. It also checks that an AdView ends the ad
 * layout. It then sets an empty list and then null as the SDK facade's servers and expects a
 * freshly started screen to show no rows.
 */
package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {

    @Test
    public void listsServersWithIconsHeaderStatusAndBanner() throws Exception {
        AppHost host = new AppHost(false);
        ServerListActivity screen = Screens.openServerList(host, "list@example.com");
        // The test expects row i to show servers.get(i), so this list and the adapter must keep
        // the same order.
        List<VPNUServer> servers = VPNUAsyncFacade.getInstance().getServers();
        RecyclerView list = screen.findViewById(R.id.scrollableview);
        // Row icons are compared only once the last row's icon is 32 pixels high, which the test
        // treats as the flags being in place; 10000 is the limit handed to waitFor.
        host.waitFor("the flags", 10000, () -> Screens.icon(Screens.row(list, servers.size() - 1), R.id.list_item_icon).getHeight() == 32);

        // The adapter count is pinned at 4, while the loop below walks servers.size() rows, so
        // both numbers must agree for every row to be checked.
        assertEquals(4, list.getAdapter().getItemCount());
        for (int i = 0; i < servers.size(); i++) {
            VPNUServer server = servers.get(i);
            Bitmap icon = Screens.icon(Screens.row(list, i), R.id.list_item_icon);
            assertEquals(server.getName(), Screens.title(Screens.row(list, i)));
            Bitmap expected;
            // The optimal entry is expected to use the bundled ic_optimal drawable rather than a
            // downloaded flag.
            if (server.isOptimal()) {
                expected = BitmapFactory.decodeResource(screen.getResources(), R.drawable.ic_optimal);
            } else {
                try (InputStream in = new URL(server.getIconUrl()).openStream()) {
                    // The decoded image is copied into the row bitmap's config because
                    // Bitmap.sameAs also compares configuration, not only size and pixels.
                    expected = BitmapFactory.decodeStream(in).copy(icon.getConfig(), false);
                }
            }
            // The server name is the failure message, so a mismatch names the row that failed.
            assertTrue(server.getName(), icon.sameAs(expected));
        }
        assertEquals("Optimal", text(screen, R.id.tv_server_location));
        assertEquals("DISCONNECTED", text(screen, R.id.tv_status));
        assertEquals("START VPN", text(screen, R.id.btnStartVPN));
        assertEquals("-", text(screen, R.id.tv_server_ip));
        // The screen is expected to have stored the banner ad unit id under "banner" in this
        // private preferences file.
        assertEquals("ca-app-pub-0000000000000000/1111111111", screen.getSharedPreferences("mHAdrNjnIArThIdt769300",
                Context.MODE_PRIVATE).getString("banner", null));
        ViewGroup ads = screen.findViewById(R.id.ad_layout);
        // Only the last child of ad_layout is checked, so the AdView must be added after any other
        // views there.
        assertTrue(ads.getChildAt(ads.getChildCount() - 1) instanceof AdView);

        // An empty or missing server list from the SDK still opens the screen, with no rows.
        for (List<VPNUServer> none : Arrays.asList(new ArrayList<VPNUServer>(), null)) {
            // Each pass sets the empty list or null on the facade singleton and then starts a new
            // ServerListActivity on top of the current one.
            VPNUAsyncFacade.getInstance().setServers(none);
            screen.startActivity(new Intent(screen, ServerListActivity.class));
            host.step();
            // The cast assumes the newly started screen is the topmost activity once the host has
            // stepped.
            ServerListActivity empty = (ServerListActivity) host.top();
            host.waitFor("the status", 10000, () -> text(empty, R.id.tv_status).equals("DISCONNECTED"));
            assertEquals(0, ((RecyclerView) empty.findViewById(R.id.scrollableview)).getAdapter().getItemCount());
            // Each new screen is finished before the next pass, which starts another one and again
            // reads it from host.top().
            empty.finish();
        }
    }

    /**
     * Reads the text of any TextView, a Button such as btnStartVPN included; an id that is missing
     * or belongs to another kind of view makes this throw.
     */
    private static String text(ServerListActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
