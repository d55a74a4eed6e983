package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class VpnConfigurationManagerTest {

    @Test
    public void configFileNamesTheManagementSocketAndNotifiesExitOverUdpOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VpnConfigurationManager manager = VpnConfigurationManager.getInstance();
        manager.init(context);
        String head = "# Enables connection to GUI\nmanagement " + context.getFilesDir().getAbsolutePath()
                + "/VPNUOpenVpnMGMSocket unix\nmanagement-client\nmanagement-query-passwords\nmanagement-hold\n\n"
                + "machine-readable-output\nclient\ndev tun\npersist-tun\npersist-key\nping 20\nping-restart 600\n"
                + "inactive 3600\nhand-window 30\nping-timer-rem\nnobind\nresolv-retry infinite\n"
                + "ns-cert-type server\ncomp-lzo adaptive\nverb 4\nroute-metric 1\nremote-random\n";
        String tail = "reneg-sec 0 \nrcvbuf 262144\nsndbuf 262144\nverb 5\n";

        String udp = "remote 198.51.100.1 1194\nproto udp\n";
        assertEquals(head + udp + tail + "explicit-exit-notify 1\n", build(manager, udp));
        String tcp = "remote 198.51.100.1 443\nproto tcp-client\n";
        assertEquals(head + tcp + tail, build(manager, tcp));
    }

    private static String build(VpnConfigurationManager manager, String text) throws Exception {
        Method build = VpnConfigurationManager.class.getDeclaredMethod("buildConfigContent", OpenVpnConfig.class);
        build.setAccessible(true);
        return (String) build.invoke(manager, new OpenVpnConfig(text, "de1.example", "Germany", "Berlin",
                new VPNUProtoConfig(false, VPNUProtoConfig.Transport.TCP)));
    }
}
