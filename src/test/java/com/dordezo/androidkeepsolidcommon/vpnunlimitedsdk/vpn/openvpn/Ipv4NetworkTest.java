/*
 * Checks Ipv4Network's netmask parsing, host-bit clearing and address-to-number conversion with
 * plain JUnit, without the Android runtime.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Ipv4NetworkTest {

    @Test
    public void netmasksGivePrefixesAndNormalizeClearsHostBits() {
        Ipv4Network net = new Ipv4Network("10.20.30.77", "255.255.255.0");
        assertEquals(24, net.prefixLength);
        assertTrue(net.normalize());
        assertEquals("10.20.30.0/24", net.toString());
        assertFalse(net.normalize());
        assertEquals(0x0A141E00L, net.asLong());

        Ipv4Network all = new Ipv4Network("203.0.113.9", "0.0.0.0");
        assertEquals(0, all.prefixLength);
        assertTrue(all.normalize());
        assertEquals("0.0.0.0/0", all.toString());
        // An all-ones address under a /25 mask keeps only the top bit of the last octet, giving
        // 255.255.255.128.
        Ipv4Network high = new Ipv4Network("255.255.255.255", "255.255.255.128");
        assertEquals(25, high.prefixLength);
        assertTrue(high.normalize());
        assertEquals("255.255.255.128/25", high.toString());

        assertEquals(32, new Ipv4Network("10.8.0.6", "255.255.255.255").prefixLength);
        assertEquals(31, new Ipv4Network("10.8.0.6", "255.255.255.254").prefixLength);
        // a peer address in the netmask field is not contiguous: a host route
        assertEquals(32, new Ipv4Network("10.8.0.6", "10.8.0.5").prefixLength);
        assertEquals(32, new Ipv4Network("10.8.0.6", "255.0.255.0").prefixLength);

        assertEquals(0xFFFFFFFFL, Ipv4Network.ipToLong("255.255.255.255"));
        // A three-part address fails on the missing fourth octet with an array index error, not a
        // parse error.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Ipv4Network.ipToLong("10.8.0"));
    }
}
