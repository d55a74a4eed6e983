/*
 * Walks SplashScreenActivity through four launches. With stored credentials the API does not know,
 * it lands on the login screen unauthorized. After registering, it reaches the server list with ad
 * ids saved, four servers loaded, the account status read and the VPN service bound. With the
 * server list cleared and the API stopped, it shows one error toast and finishes. With the servers
 * restored, it opens the list directly.
 */
package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VPNUService;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.selvevo.vpn.utils.PreferencesManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void splashAuthorizesLoadsAndOpensServerList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(false);
        VPNUAsyncFacade facade = VPNUAsyncFacade.getInstance();
        // Stored credentials of an account the service does not know: authorization fails.
        PreferencesManager.getInstance().storeCredentials("splash@example.com", "secret1");
        host.launch();
        host.waitFor("the sign-in screen", 10000, () -> host.top() instanceof LoginActivity);
        assertFalse(facade.isAuthorized());

        LoginActivityTest.register(host, "splash@example.com", "secret1");
        host.launch();
        host.waitFor("the server list", 15000, () -> host.top() instanceof ServerListActivity);
        // The preference file name and the four ids are compared as given; the launch is expected
        // to have written exactly these values.
        SharedPreferences ads = app.getSharedPreferences("mHAdrNjnIArThIdt769300", Context.MODE_PRIVATE);
        assertEquals("ca-app-pub-0000000000000000~0000000000", ads.getString("appid", null));
        assertEquals("ca-app-pub-0000000000000000/1111111111", ads.getString("banner", null));
        assertEquals("ca-app-pub-0000000000000000/2222222222", ads.getString("inter", null));
        assertEquals("ca-app-pub-0000000000000000/3333333333", ads.getString("rewarded", null));
        assertTrue(facade.isAuthorized());
        // Four servers are the count the launch is expected to load; the last section reuses this
        // same list.
        assertEquals(4, facade.getServers().size());
        assertEquals("splash@example.com", facade.getAccountStatus().getVpnUsername());

        // The configurator's prepare bound the VPN service.
        assertTrue(host.service(VPNUService.class) != null);

        // A failed load shows the message and closes the splash screen.
        host.runFor(1500);
        int toasts = ShadowToast.shownToastCount();
        List<VPNUServer> servers = facade.getServers();
        // Clearing the servers makes the next splash load them again, and stopping the API makes
        // that load fail.
        facade.setServers(null);
        AppHost.api().stop();
        List<Activity> created = LoginActivityTest.recordCreated();
        app.startActivity(new Intent(app, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor("the failure", 30000, () -> !created.isEmpty() && created.get(0).isFinishing());
        // Exactly one new activity, the splash itself: the failure opens neither the list nor the
        // login screen.
        assertEquals(1, created.size());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Server error (code 500). Please try again later.", host.lastToast());

        // With the servers already loaded the splash screen opens the list without the service.
        facade.setServers(servers);
        app.startActivity(new Intent(app, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // created still holds the failed splash at index 0, so the new splash is index 1 and the
        // list it opens is index 2, three in all. This works with the API still stopped.
        host.waitFor("the server list", 5000, () -> created.size() == 3);
        assertTrue(created.get(2) instanceof ServerListActivity);
    }
}
