/*
 * Holds an IPv4 network as a dotted-quad address plus a prefix length, built from either a prefix
 * or a dotted netmask. It can clear the host bits of the address, or return the address as an
 * unsigned 32-bit value in a long.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import java.util.Locale;

class Ipv4Network {

    String address;
    int prefixLength;

    public Ipv4Network(String address, int prefixLen) {
        this.prefixLength = prefixLen;
        this.address = address;
    }

    public Ipv4Network(String address, String subnet) {
        this.address = address;
        long mask = ipToLong(subnet) + (1L << 32);
        int zeros = 0;
        while ((mask & 1) == 0) {
            mask = mask >> 1;
            ++zeros;
        }
        if (mask == ((1L << (33 - zeros)) - 1))
            prefixLength = 32 - zeros;
        else // non-contiguous netmask
            prefixLength = 32;
    }

    static long ipToLong(String address) {
        String[] octets = address.split("\\.");

        // The first octet is parsed as a long so that shifting it by 24 stays positive. Fewer than
        // four parts throws, and extra parts are ignored.
        long ipInt = Long.parseLong(octets[0]) << 24;
        ipInt += Integer.parseInt(octets[1]) << 16;
        ipInt += Integer.parseInt(octets[2]) << 8;
        ipInt += Integer.parseInt(octets[3]);
        return ipInt;
    }

    public boolean normalize() {
        long ipval = ipToLong(address);
        long newval = ipval & ((1L << 32) - 1 << (32 - prefixLength));
        if (newval != ipval) {
            address = String.format("%d.%d.%d.%d",
                    (newval & 0xff000000) >> 24,
                    (newval & 0x00ff0000) >> 16,
                    (newval & 0x0000ff00) >> 8,
                    newval & 0x000000ff);
            return true;
        } else {
            return false;
        }
    }

    public long asLong() {
        return ipToLong(address);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", address, prefixLength);
    }
}
