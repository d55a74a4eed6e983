package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import static com.dordezo.androidkeepsolidcommon.SdkCalls.blocking;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.signUp;
import static org.junit.Assert.assertEquals;

import com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni.UrlRotator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTransportTest {

    @Test
    public void failedRequestIsSentAgainToTheNextWorkingUrl() throws Exception {
        AppHost host = new AppHost(false);
        String login = signUp(host);
        // Nothing serves 127.0.0.2: the first primary URL is dead, the second is the stand-in.
        String urls = System.getProperty("vpnu.urls.primary");
        System.setProperty("vpnu.urls.primary", "http://127.0.0.2,http://127.0.0.1");
        try {
            UrlRotator.initialize(RuntimeEnvironment.getApplication());
            assertEquals("http://127.0.0.2", UrlRotator.getCurrentURL(UrlRotator.MODE_PRIMARY));

            assertEquals(login, blocking(host, VPNUFacade.getInstance().getAccountManager()::getStatus).getVpnUsername());
            assertEquals("http://127.0.0.1", UrlRotator.getCurrentURL(UrlRotator.MODE_PRIMARY));
        } finally {
            System.setProperty("vpnu.urls.primary", urls);
        }
    }
}
