/*
 * Robolectric shadow (host code, not app code) standing in for the TUN device: VpnService.Builder
 * records the addresses, routes, DNS servers, search domains, MTU and session it is given (Android's
 * own methods fail on a JVM), and establish() answers as the TUN device would, with a descriptor
 * for the interface; this host has no TUN driver, so the descriptor is open on a temporary file
 * and carries no packets. lastEstablished() is the builder that establish() was last called on.
 */
package com.selvevo.vpn.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder builder;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> searchDomains = new ArrayList<>();
    public int mtu;
    public String session;

    public static ShadowVpnServiceBuilder lastEstablished() {
        return lastEstablished;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(checked(address, prefixLength));
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(checked(address, prefixLength));
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        searchDomains.add(domain);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        lastEstablished = this;
        try {
            File device = File.createTempFile("tun", ".dev");
            device.deleteOnExit();
            ParcelFileDescriptor opened = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
            final int number = descriptorNumber(device.toPath());
            // Robolectric reads a descriptor's number by reflection that Java 17 refuses.
            return new ParcelFileDescriptor(opened) {
                @Override
                public int getFd() {
                    return number;
                }
            };
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create interface", e);
        }
    }

    /** The number of this process's descriptor that is open on the file. */
    private static int descriptorNumber(Path file) throws IOException {
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    if (Files.readSymbolicLink(descriptor).equals(file.toRealPath())) {
                        return Integer.parseInt(descriptor.getFileName().toString());
                    }
                } catch (IOException e) {
                    // closed meanwhile
                }
            }
        }
        throw new IOException("No descriptor is open on " + file);
    }

    /** Android refuses a prefix length outside the address family's range with this exception. */
    private static String checked(String address, int prefixLength) {
        if (prefixLength < 0 || prefixLength > (address.contains(":") ? 128 : 32)) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
        return address + "/" + prefixLength;
    }
}
