package com.selvevo.vpn;

import static org.junit.Assert.assertEquals;

import com.selvevo.vpn.activity.LoginActivity;
import com.selvevo.vpn.activity.SplashScreenActivity;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherRoutesByStoredCredentials() {
        AppHost host = new AppHost(false);
        host.launch();
        assertEquals(LoginActivity.class, host.top().getClass());

        PreferencesManager.getInstance().storeCredentials("user@example.com", "secret1");
        host = new AppHost(false);
        host.launch();
        assertEquals(SplashScreenActivity.class, host.top().getClass());
    }
}
