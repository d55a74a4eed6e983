/*
 * Checks that choosing logout in the server list's menu leads to the login screen and finishes the
 * list. It also checks that sign-out clears the stored login, the facade's authorization and its
 * loaded servers. The state checks run only after the login screen is on top, so they see the
 * result of the whole logout path.
 */
package com.selvevo.vpn.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.selvevo.vpn.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerListLogoutTest {

    @Test
    public void logoutMenuSignsOutAndOpensLogin() {
        AppHost host = new AppHost(false);
        ServerListActivity screen = Screens.openServerList(host, "logout@example.com");
        // clickMenuItem returns whether the activity handled the item, so a menu without
        // R.id.action_logout, or a handler that declines it, fails here rather than at the wait.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_logout));
        host.waitFor("the login screen", 10000, () -> host.top() instanceof LoginActivity);

        assertTrue(screen.isFinishing());
        // These three checks cover separate stores: the saved credentials in preferences, and the
        // SDK facade's session and server list. A screen switch alone passes none of them.
        assertNull(PreferencesManager.getInstance().getStoredLogin());
        assertFalse(VPNUAsyncFacade.getInstance().isAuthorized());
        assertNull(VPNUAsyncFacade.getInstance().getServers());
    }
}
