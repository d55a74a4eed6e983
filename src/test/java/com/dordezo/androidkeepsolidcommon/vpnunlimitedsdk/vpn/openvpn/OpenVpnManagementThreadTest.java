/*
 * Drives OpenVpnManagementThread without a live OpenVPN: connected() wires a thread to recording
 * objects, and feed() pushes raw management text through it. The recorders share four fields: out
 * holds written answers and is drained by sent(), statuses collects codes across every thread a
 * test creates, tun lists builder calls until it is cleared, and closed turns true when the thread
 * closes its connection. The last test instead binds the real management socket and runs the
 * thread.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.LocalSocket;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The management protocol rules: management output goes through the thread's own line splitter
 * (processLines), its answers are read from the connection socket's output stream, and the
 * interface it builds on OPENTUN from the VpnService.Builder it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnManagementThreadTest {
    /**
     * The four commands written when a hold is released; bytecount 2 asks OpenVPN for byte counts
     * every 2 seconds.
     */
    private static final String RELEASE = "hold release\nbytecount 2\nstate on\nlog on all\n";
    /**
     * Closes each request batch: the settings gathered from the NEED-OK lines before it are turned
     * into an interface when this arrives.
     */
    private static final String OPENTUN = ">NEED-OK:Need 'OPENTUN' confirmation MSG:tun\n";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<Integer> statuses = new ArrayList<>();
    private final List<String> tun = new ArrayList<>();
    private boolean closed;

    @Test
    public void holdIsReleasedAndStatesMapToStatusCodes() throws Exception {
        OpenVpnManagementThread thread = connected(config(null));
        // Lines ending in \r\n are split like \n lines, and the text after the last newline is not
        // processed but returned as the tail.
        String tail = feed(thread, ">HOLD:Waiting for hold release:0\r\n"
                + ">STATE:1,RESOLVE,,,,,,\n>STATE:1,WAIT,,,,,,\n>STATE:1,AUTH,,,,,,\r\n"
                + ">STATE:1,GET_CONFIG,,,,,,\n>STATE:1,ASSIGN_IP,,10.8.0.6,,,,\n>STATE:1,ADD_ROUTES,,,,,,\n"
                + ">STATE:1,CONNECTED,SUCCESS,10.8.0.6,198.51.100.1,1194,,\n"
                + ">STATE:1,RECONNECTING,ping-restart,,,,,\n>STATE:1,AUTH_PENDING,,,,,,\n"
                + "1,CONNECTED,SUCCESS,10.8.0.6,198.51.100.1\n1,CONNECTED,ERROR,10.8.0.6,198.51.100.1\n"
                + "SUCCESS: hold release succeeded\nERROR: unknown command\n>BYTECOUNT:1024,2048\n"
                + ">INFO:OpenVPN Management Interface\n>STATE:1,CONN");
        assertEquals(">STATE:1,CONN", tail);
        assertEquals(RELEASE, sent());
        // RESOLVE maps to no status and an unknown state name is skipped
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 2, 7), statuses);
        assertFalse(closed);

        // A LOG line with the F flag and an ERROR text reports status 8 but leaves the connection
        // open.
        feed(thread, ">LOG:1,F,ERROR: Cannot open TUN\n");
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 2, 7, 8), statuses);
        // EXITING closes the connection and reports nothing; FATAL below does the same, so the
        // list stays at nine entries.
        feed(thread, ">STATE:1,EXITING,SIGTERM,,,,,\n");
        assertTrue(closed);
        closed = false;
        feed(thread, ">FATAL:ERROR: Cannot open TUN\n");
        assertTrue(closed);
        assertEquals(9, statuses.size());

        // a second hold within 5 s of the last release is released 3 s later
        long start = System.currentTimeMillis();
        // feed returns only after the delayed release has been written, so the time measured
        // around it covers the 3 s wait.
        feed(thread, ">HOLD:Waiting for hold release:10\n");
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(RELEASE, sent());
    }

    @Test
    public void proxyPasswordRequestsAreAnsweredFromTheConfiguration() throws Exception {
        // Only the HTTP Proxy request is answered, with quoted realm lines from the configured
        // login and password; the Private Key request gets no reply and no status.
        OpenVpnManagementThread thread = connected(config("user"));
        feed(thread, ">PASSWORD:Need 'HTTP Proxy' username/password\n>PASSWORD:Need 'Private Key' password\n");
        assertEquals("username \"HTTP Proxy\" user\npassword \"HTTP Proxy\" secret\n", sent());
        assertTrue(statuses.isEmpty());
        feed(thread, ">PASSWORD:Verification Failed: 'HTTP Proxy'\n");
        assertEquals(Arrays.asList(9), statuses);

        // A new thread without a proxy login; statuses still holds the earlier 9, so the
        // unanswerable request shows up as a second 9 and nothing is written.
        thread = connected(config(null));
        feed(thread, ">PASSWORD:Need 'HTTP Proxy' username/password\n");
        assertEquals("", sent());
        assertEquals(Arrays.asList(9, 9), statuses);
    }

    @Test
    public void needOkRequestsBuildTheInterfaceOnOpenTun() throws Exception {
        OpenVpnManagementThread thread = connected(config(null));
        String requests = needOk("ROUTE", "192.0.2.0 255.255.255.0 10.8.0.1")
                + needOk("IFCONFIG", "10.8.0.6 255.255.255.0 1500 subnet")
                + needOk("IFCONFIG6", "2001:db8::6/64")
                + needOk("DNSSERVER", "10.8.0.1")
                + needOk("DNSDOMAIN", "vpn.test")
                + needOk("DNSDOMAIN", "other.test")
                + needOk("ROUTE", "10.0.0.0 255.0.0.0 10.8.0.1")
                + needOk("ROUTE", "10.128.0.0 255.128.0.0 192.168.1.1 dev wlan0")
                + needOk("ROUTE", "172.16.5.9 255.255.0.0 192.168.1.1 dev tun0")
                + needOk("ROUTE", "8.8.8.8 255.255.255.255 255.255.255.255")
                + needOk("ROUTE", "9.9.9.9 255.255.255.255 192.168.1.1")
                + needOk("ROUTE", "1.1.1.1 255.255.255.255")
                + needOk("ROUTE6", "2001:db8::/32 tun")
                + needOk("ROUTE6", "2001:db8:8000::/33 wlan0")
                + needOk("FOO", "x")
                + needOk("PERSIST_TUN_ACTION", "")
                + OPENTUN;
        // Each NEED-OK except FOO is confirmed at once in arrival order; the PERSIST_TUN_ACTION
        // answer depends on the previous build, so the expected text leaves it as %s.
        String answers = "needok 'ROUTE' ok\nneedok 'IFCONFIG' ok\nneedok 'IFCONFIG6' ok\n"
                + "needok 'DNSSERVER' ok\nneedok 'DNSDOMAIN' ok\nneedok 'DNSDOMAIN' ok\n"
                + "needok 'ROUTE' ok\nneedok 'ROUTE' ok\nneedok 'ROUTE' ok\nneedok 'ROUTE' ok\n"
                + "needok 'ROUTE' ok\nneedok 'ROUTE' ok\nneedok 'ROUTE6' ok\nneedok 'ROUTE6' ok\n"
                + "needok 'PERSIST_TUN_ACTION' %s\nneedok 'OPENTUN' cancel\n";
        String device = "address 10.8.0.6/24|address 2001:db8::6/64|dns 10.8.0.1|mtu 1500"
                + "|route 8.8.8.8/32|route 10.0.0.0/9|route 172.16.0.0/16|route 2001:db8:0:0:0:0:0:0/33"
                + "|domain vpn.test|session Germany\nBerlin\n|establish";

        feed(thread, requests);
        // establish is called but returns null from this builder, and the OPENTUN answer is
        // cancel; the first build gets OPEN_AFTER_CLOSE.
        assertEquals(String.format(answers, "OPEN_AFTER_CLOSE"), sent());
        assertEquals(device, String.join("|", tun));

        // the same settings again need no new interface; everything was collected afresh
        tun.clear();
        feed(thread, requests);
        assertEquals(String.format(answers, "NOACTION"), sent());
        assertEquals(device, String.join("|", tun));

        // nothing collected, or a device other than tun: cancelled without building
        tun.clear();
        feed(thread, OPENTUN + needOk("OPENTUN", "tap"));
        assertEquals("needok 'OPENTUN' cancel\nneedok 'OPENTUN' cancel\n", sent());
        assertTrue(tun.isEmpty());
    }

    @Test
    public void pointToPointIfconfigTakesItsPrefixFromThePeer() throws Exception {
        OpenVpnManagementThread thread = connected(config(null));
        String[][] cases = {
                {"10.8.0.6 10.8.0.5 1500 net30", "10.8.0.5", "10.8.0.6/30"},
                {"10.8.0.6 10.8.0.7 1500 p2p", "10.8.0.7", "10.8.0.6/31"},
                {"10.8.0.6 10.8.0.1 1500 p2p", "10.8.0.1", "10.8.0.6/32"},
        };
        for (String[] c : cases) {
            tun.clear();
            feed(thread, needOk("IFCONFIG", c[0]) + needOk("ROUTE", "0.0.0.0 0.0.0.0 " + c[1]) + OPENTUN);
            assertEquals("address " + c[2] + "|mtu 1500|route 0.0.0.0/0|session Germany\nBerlin\n|establish",
                    String.join("|", tun));
        }
    }

    @Test
    public void endOfTheManagementStreamFinishesTheThread() throws Exception {
        Path socket = Files.createTempDirectory("mgmt").resolve("VPNUOpenVpnMGMSocket");
        OpenVpnManagementThread thread = new OpenVpnManagementThread(null, new OpenVpnConfiguration("/files/android.conf",
                "/files/miniopenvpn", "/lib", socket.toString(), "de1.example", "Germany", "Berlin"));
        CountDownLatch finished = new CountDownLatch(1);
        thread.setThreadListener(new OpenVpnThreadListener() {
            @Override
            public void onError(Exception exception) {
            }

            @Override
            public void onFinished() {
                finished.countDown();
            }
        });
        // The socket must be bound before the thread starts and before the client connects, or the
        // connect below fails.
        thread.openManagementSocket();
        new Thread(thread).start();
        // OpenVPN connects, speaks and goes away
        try (SocketChannel openvpn = SocketChannel.open(UnixDomainSocketAddress.of(socket))) {
            openvpn.write(ByteBuffer.wrap(">INFO:OpenVPN Management Interface Version 3\n".getBytes()));
        }
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertTrue(thread.isFinished());
    }

    private static String needOk(String what, String message) {
        return ">NEED-OK:Need '" + what + "' confirmation MSG:" + message + "\n";
    }

    /**
     * With a login, the configuration is rebuilt from its own JSON plus PROXY_AUTH_LOGIN and the
     * password secret, as the JSON constructor is what reads credentials.
     */
    private static OpenVpnConfiguration config(String proxyLogin) throws JSONException {
        OpenVpnConfiguration config = new OpenVpnConfiguration("/files/android.conf", "/files/miniopenvpn",
                "/lib", "/files/VPNUOpenVpnMGMSocket", "de1.example", "Germany", "Berlin");
        return proxyLogin == null ? config : new OpenVpnConfiguration(
                config.toJson().put("PROXY_AUTH_LOGIN", proxyLogin).put("PROXY_AUTH_PASSWORD", "secret"));
    }

    /** A thread whose client is connected: answers go to {@link #out}, a close sets {@link #closed}. */
    private OpenVpnManagementThread connected(OpenVpnConfiguration config) throws Exception {
        // The proxy answers getVpnBuilder with a new recording builder and every other
        // OpenVpnService call with null, so any interface method returning a primitive would throw
        // if the thread called it.
        OpenVpnService service = (OpenVpnService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OpenVpnService.class},
                (proxy, method, args) -> "getVpnBuilder".equals(method.getName()) ? builder() : null);
        OpenVpnManagementThread thread = new OpenVpnManagementThread(service, config);
        Field socket = OpenVpnManagementThread.class.getDeclaredField("connectionSocket");
        socket.setAccessible(true);
        socket.set(thread, new LocalSocket() {
            @Override
            public OutputStream getOutputStream() {
                return out;
            }

            @Override
            public void close() {
                closed = true;
            }
        });
        thread.setStatusListener(status -> statuses.add(status.getStatusCode()));
        return thread;
    }

    /** A builder that records what the thread gives it; the device itself is not to be had here. */
    private VpnService.Builder builder() {
        // An inner Builder of a bare VpnService; each override adds one entry to tun and returns
        // this so chained calls keep working.
        return new VpnService().new Builder() {
            @Override
            public VpnService.Builder addAddress(String address, int prefixLength) {
                tun.add("address " + address + "/" + prefixLength);
                return this;
            }

            @Override
            public VpnService.Builder addRoute(String address, int prefixLength) {
                tun.add("route " + address + "/" + prefixLength);
                return this;
            }

            @Override
            public VpnService.Builder addDnsServer(String address) {
                tun.add("dns " + address);
                return this;
            }

            @Override
            public VpnService.Builder addSearchDomain(String domain) {
                tun.add("domain " + domain);
                return this;
            }

            @Override
            public VpnService.Builder setMtu(int mtu) {
                tun.add("mtu " + mtu);
                return this;
            }

            @Override
            public VpnService.Builder setSession(String session) {
                tun.add("session " + session);
                return this;
            }

            @Override
            public ParcelFileDescriptor establish() {
                tun.add("establish");
                return null;
            }
        };
    }

    /** Passes management output through the thread's line splitter; returns the unterminated tail. */
    private static String feed(OpenVpnManagementThread thread, String data) throws Exception {
        Method lines = OpenVpnManagementThread.class.getDeclaredMethod("processLines", String.class);
        lines.setAccessible(true);
        return (String) lines.invoke(thread, data);
    }

    /**
     * Reads and then empties the buffer, so each check sees only what was written since the
     * previous one.
     */
    private String sent() {
        String text = out.toString();
        out.reset();
        return text;
    }
}
