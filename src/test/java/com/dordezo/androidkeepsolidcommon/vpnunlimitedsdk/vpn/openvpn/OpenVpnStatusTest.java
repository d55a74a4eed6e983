package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OpenVpnStatusTest {

    @Test
    public void codesMapToProgressTextAndFinality() {
        int[] progress = {0, 0, 20, 40, 60, 70, 80, 100, 0, 0, 0, 0};
        String[] text = {"Unknown", "Disabled", "Connecting", "Authorization", "Read configuration",
                "Assign ip", "Configure routes", "Connected", "TUN Error", "Proxy authorization failed",
                "Executables were not linked", "Waiting for network"};
        for (int code = 0; code < text.length; code++) {
            OpenVpnStatus status = new OpenVpnStatus(code);
            assertEquals("progress of " + code, progress[code], status.getConnectionProgress());
            assertEquals(text[code], status.toString());
            assertEquals("intermediate " + code, code != 0 && code != 1 && code != 7, status.isIntermediateState());
        }
        OpenVpnStatus unknown = new OpenVpnStatus(12);
        assertEquals(0, unknown.getConnectionProgress());
        assertEquals("Unknown", unknown.toString());
        assertEquals(true, unknown.isIntermediateState());
    }
}
