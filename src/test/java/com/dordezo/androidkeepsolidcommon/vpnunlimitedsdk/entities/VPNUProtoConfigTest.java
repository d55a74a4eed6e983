package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig.Transport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VPNUProtoConfigTest {

    @Test
    public void protocolStringsMapToTransportAndCrossTheParcel() {
        // For example, openvpn-xor is not recognized, so it reads as false and UNDEF and comes
        // back as openvpn-plain.
        String[][] cases = {
                {"openvpn-obfuscate-udp", "true", "UDP", "openvpn-obfuscate-udp"},
                {"openvpn-obfuscate-tcp", "true", "TCP", "openvpn-obfuscate-tcp"},
                {"openvpn-plain", "false", "UNDEF", "openvpn-plain"},
                {"openvpn-xor", "false", "UNDEF", "openvpn-plain"},
                {null, "false", "UNDEF", "openvpn-plain"},
        };
        for (String[] c : cases) {
            VPNUProtoConfig config = new VPNUProtoConfig(c[0]);
            // The input string serves as the assertion message, and the three values are joined
            // into one string, so a failing row shows all of them at once.
            assertEquals(c[0], c[1] + " " + c[2] + " " + c[3],
                    config.isObfuscated() + " " + config.getTransport() + " " + config.getProtoString());
        }
        // the screens ask for a plain TCP config: requested as plain, and equal to one
        VPNUProtoConfig plainTcp = new VPNUProtoConfig(false, Transport.TCP);
        assertEquals("openvpn-plain", plainTcp.getProtoString());
        // Equality holds although this config's transport is TCP and the parsed one's is UNDEF.
        assertEquals(new VPNUProtoConfig("openvpn-plain"), plainTcp);
        assertEquals("openvpn-plain", new VPNUProtoConfig(true, Transport.UNDEF).getProtoString());
        assertNotEquals(new VPNUProtoConfig("openvpn-obfuscate-udp"), new VPNUProtoConfig("openvpn-obfuscate-tcp"));
        // A String is not equal to a config, even when it has the same text.
        assertFalse(plainTcp.equals("openvpn-plain"));

        for (VPNUProtoConfig config : new VPNUProtoConfig[]{new VPNUProtoConfig(true, Transport.UDP),
                new VPNUProtoConfig(true, Transport.TCP), plainTcp, new VPNUProtoConfig(false, Transport.UNDEF)}) {
            // Each config is written, rewound to position 0 and read back through CREATOR, and
            // only the flag and the transport are compared.
            Parcel parcel = Parcel.obtain();
            config.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            VPNUProtoConfig read = VPNUProtoConfig.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            assertEquals(config.isObfuscated() + " " + config.getTransport(), read.isObfuscated() + " " + read.getTransport());
        }
        // 7 matches no transport and maps to UNDEF.
        assertEquals(Transport.UNDEF, Transport.valueOf(7));
    }
}
