/*
 * Collects IPv4 and IPv6 routes, each marked as included in or excluded from the VPN, in a TreeSet
 * ordered by start address. Collapsing walks them in that order and removes overlaps, halving a
 * block whenever a route of the opposite flag lies inside it. getVpnRoutes returns the included
 * blocks from that result. Below API 19 it also adds original included routes that contain none of
 * the excluded blocks.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.os.Build;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;

public class RouteCollector{
    private final static String tag = "c";

    /**
     * A CIDR block stored as a BigInteger base plus a prefix length. The low and high ends of the
     * range are computed on first use and cached.
     */
    public static class RouteEntry implements Comparable {
        public RouteEntry(Ipv4Network net, boolean include) {
            this.include = include;
            base = BigInteger.valueOf(net.asLong());
            prefixLength = net.prefixLength;
            ipv4 = true;
        }

        RouteEntry(BigInteger base, int prefixLength, boolean include, boolean ipv4) {
            this.base = base;
            this.prefixLength = prefixLength;
            this.include = include;
            this.ipv4 = ipv4;
        }

        /**
         * Folds the 16 address bytes into a 128-bit value, most significant byte first; ipv4 keeps
         * its default of false.
         */
        public RouteEntry(Inet6Address net, int prefixLen, boolean include) {
            prefixLength = prefixLen;
            this.include = include;
            base = BigInteger.ZERO;
            byte[] bytes = net.getAddress();

            int offset = 128;
            for (byte b : bytes) {
                offset -= 8;
                base = base.add(BigInteger.valueOf(b & 0xFF).shiftLeft(offset));
            }
        }

        private BigInteger base;

        public int prefixLength;
        private boolean include;

        private BigInteger high;
        private BigInteger low;
        private boolean ipv4;

        private BigInteger computeBound(boolean upper) {
            BigInteger bound = base;

            int hostBits = (ipv4) ? (32 - prefixLength) : 128 - prefixLength;
            for (int i = 0; i < hostBits; ++i) {
                if (upper)
                    bound = bound.setBit(i);
                else
                    bound = bound.clearBit(i);
            }
            return bound;
        }

        /**
         * Equal low address and prefix compare as 0, so the TreeSet keeps only the first of two
         * such entries, even when their include flags differ.
         */
        public int compareRange(RouteEntry other) {
            int startcomp = getLow().compareTo(other.getLow());
            if (startcomp != 0)
                return startcomp;
            // with the same start address the longer prefix sorts first
            if (prefixLength > other.prefixLength)
                return -1;
            else if (other.prefixLength == prefixLength)
                return 0;
            else
                return 1;
        }

        public BigInteger getHigh() {
            if (high == null)
                high = computeBound(true);
            return high;
        }

        public BigInteger getLow() {
            if (low == null)
                low = computeBound(false);
            return low;
        }

        public boolean overlaps(RouteEntry other) {
            // True only when this range contains other: this low is not above other's low and this
            // high is not below other's high.
            return !(getLow().compareTo(other.getLow()) == 1 || getHigh().compareTo(other.getHigh()) == -1);
        }

        public RouteEntry[] split() {

            RouteEntry lower = new RouteEntry(getLow(), prefixLength + 1, include, ipv4);

            RouteEntry upper = new RouteEntry(lower.getHigh().add(BigInteger.ONE), prefixLength + 1,
                    include, ipv4);
            return new RouteEntry[]{lower, upper};
        }

        @Override
        public int compareTo(Object another) {
            return compareRange((RouteEntry) another);
        }

        String toIpv4String()
        {
            // Prints base rather than low, so any host bits in base still show.
            long b = base.longValue();
            return String.format(Locale.US, "%d.%d.%d.%d",
                    (b >> 24) % 256,
                    (b >> 16) % 256,
                    (b >> 8 ) % 256,
                    b % 256);
        }

        String toIpv6String()
        {
            BigInteger shr = base;
            if (shr.signum() == 0)
                return "::";
            Vector<String> parts = new Vector<>();

            // Takes the low 16 bits eight times and inserts each group at the front, so the groups
            // come out most significant first.
            while (parts.size() < 8)
            {
                // We don't support abbreviating :: in IPv6 addresses
                parts.add(0, String.format(Locale.US, "%x", shr.mod(BigInteger.valueOf(65536)).longValue()));
                shr = shr.shiftRight(16);
            }


            return TextUtils.join(":", parts);

        }

        @Override
        public String toString() {

            return String.format(Locale.US, "%s/%d", ipv4 ? toIpv4String() : toIpv6String(), prefixLength);
        }
    }

    TreeSet<RouteEntry> routes = new TreeSet<>();

    /**
     * Filters the raw, uncollapsed routes by flag, in sort order.
     */
    public Collection<RouteEntry> getNetworks(boolean included) {
        Vector<RouteEntry> filteredNetworks = new Vector<>();
        Iterator<RouteEntry> vpnRoutesIt;
        Logger.debug(tag, "getNetworks ");
        for (vpnRoutesIt = routes.iterator(); vpnRoutesIt.hasNext(); ) {
            RouteEntry vpnRoute = vpnRoutesIt.next();
            Logger.debug(tag, "ip = " + vpnRoute);
            if (vpnRoute.include == included) {
                filteredNetworks.add(vpnRoute);
            }
        }
        return filteredNetworks;
    }

    public void clear() {
        routes.clear();
    }

    void addIpv4Route(Ipv4Network net, boolean include) {
        routes.add(new RouteEntry(net, include));

    }

    void addIpv6Route(Inet6Address net, int prefixLen, boolean include) {
        routes.add(new RouteEntry(net, prefixLen, include));
    }

    TreeSet<RouteEntry> collapseRoutes() {
        RouteEntry top;
        PriorityQueue<RouteEntry> sortedRoutes = new PriorityQueue<>(routes);

        TreeSet<RouteEntry> collapsedRoutes = new TreeSet<>();

        top = sortedRoutes.poll();

        if (top == null)
            return collapsedRoutes;
        while (top != null) {
            RouteEntry next = sortedRoutes.poll();
            // Routes come out by ascending low address, so a next that starts after top's high end
            // cannot overlap top, and top is emitted.
            if (next == null || top.getHigh().compareTo(next.getLow()) == -1) {
                collapsedRoutes.add(top);
                top = next;
            } else if (top.getLow().equals(next.getLow()) && (top.prefixLength >= next.prefixLength)) {
                // top and next have the same lower address
                if (top.include != next.include) {
                    // Top lies at the start of next with the opposite flag. Next is halved: its
                    // upper half is requeued, and its lower half is requeued only when it differs
                    // from top's range. Top stays current.
                    RouteEntry[] pieces = next.split();
                    if (!sortedRoutes.contains(pieces[1]))
                        sortedRoutes.add(pieces[1]);

                    if (!pieces[0].getHigh().equals(top.getHigh()) && !sortedRoutes.contains(pieces[0])) {
                        sortedRoutes.add(pieces[0]);
                    }

                } else {
                    // With the same flag, the larger next covers top and replaces it.
                    top = next;
                }
            } else if (top.include == next.include) {

                // next lies inside top with the same include flag and is dropped
            } else {
                RouteEntry[] pieces = top.split();

                if (pieces[1].prefixLength != next.prefixLength) {
                    sortedRoutes.add(pieces[1]);
                }
                sortedRoutes.add(next);
                top = pieces[0];
            }
        }
        return collapsedRoutes;
    }

    Collection<RouteEntry> getVpnRoutes() {
        TreeSet<RouteEntry> collapsedRoutes = collapseRoutes();

        Vector<RouteEntry> vpnRoutes = new Vector<>();
        for (RouteEntry route : collapsedRoutes)
            if (route.include)
                vpnRoutes.add(route);

        // An original included route is added only if it is not already in the collapsed set and
        // contains no excluded collapsed block.
        if (Build.VERSION.SDK_INT < 19) {

            for (RouteEntry route : routes) {
                if (!route.include)
                    continue;
                if (collapsedRoutes.contains(route))
                    continue;

                boolean overlap = false;
                for (RouteEntry dnroute : collapsedRoutes) {
                    if (!dnroute.include && route.overlaps(dnroute)) {
                        overlap = true;
                        break;
                    }
                }
                if (!overlap)
                    vpnRoutes.add(route);
            }
        }

        return vpnRoutes;
    }


}
