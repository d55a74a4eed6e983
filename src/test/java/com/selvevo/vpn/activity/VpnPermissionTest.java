/*
 * Makes VpnService.prepare return the system's consent intent, then taps start and refuses the
 * consent. It checks that the system screen was the one shown, that a refusal toast follows, that
 * the list comes back disconnected, and that the saved configuration is left disabled.
 */
package com.selvevo.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VpnConfigurationManager;
import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnPermissionTest {
    @Test
    public void refusedVpnPermissionEndsTheStartWith4002() throws Exception {
        AppHost host = new AppHost(false);
        ServerListActivity screen = Screens.openServerList(host, "permission@example.com");
        host.waitFor("the status", 10000, () -> host.screen().contains("| Optimal | Disabled"));
        // The app does not hold the VPN permission: VpnService.prepare gives the system's consent screen.
        Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result is how VpnService signals that consent is needed, so start
        // must launch this intent instead of connecting.
        ShadowVpnService.setPrepareResult(consent);
        screen.findViewById(R.id.btnStartVPN).performClick();
        host.waitFor("the consent screen", 20000, () -> host.systemScreen() != null);
        // While the system screen waits for an answer, the app's top activity is the
        // BaseDialogActivity that launched it.
        assertEquals(BaseDialogActivity.class, host.top().getClass());
        assertEquals(consent.getComponent(), host.systemScreen().getComponent());

        // RESULT_CANCELED with no data is what the system screen returns when the user declines.
        host.answer(Activity.RESULT_CANCELED, null);
        host.waitFor("the alert", 10000, () -> "User refused to grant permission!".equals(host.lastToast()));
        host.waitFor("the list", 5000, () -> host.top() == screen && host.screen().contains("DISCONNECTED | START VPN"));
        // After the refusal the configuration must not be left enabled, or a later start or
        // restart could treat the VPN as wanted.
        assertFalse(VpnConfigurationManager.getInstance().getConfiguration().isEnabled());
    }
}
