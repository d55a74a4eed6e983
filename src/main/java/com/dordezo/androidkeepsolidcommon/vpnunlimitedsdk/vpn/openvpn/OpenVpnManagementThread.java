/*
 * Drives an OpenVPN process through its management interface: it binds a filesystem local socket,
 * accepts a single connection, reads text lines and dispatches each one by its prefix. NEED-OK
 * requests supply addresses, routes, DNS servers, a search domain and an MTU, which pile up in
 * fields until an OPENTUN request builds the Android VPN interface and passes its descriptor back
 * over the socket. Descriptors that arrive as ancillary data are queued and later passed to
 * VpnService.protect. STATE lines are mapped to OpenVpnStatus codes for the status listener, and
 * the end of the session is reported to the thread listener. openManagementSocket must be called
 * before run, and run blocks until the management stream ends.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Listener callbacks are forwarded to the listeners set through the setters; status and error
 * forwarding stops once finished is true.
 */
public class OpenVpnManagementThread implements OpenVpnStatusChangedListener, OpenVpnThreadListener, Runnable {

    private static final String LOG_TAG = "OpenVpnManagementThread";

    /**
     * Names must match OpenVPN state names exactly, because processState looks them up with
     * valueOf; any other name is logged and ignored.
     */
    private enum ConnectionState {
        RESOLVE, RECONNECTING, TCP_CONNECT, WAIT, AUTH, GET_CONFIG, ASSIGN_IP, CONNECTED, EXITING, ADD_ROUTES,
    }

    private OpenVpnService vpnService;
    private OpenVpnStatusChangedListener statusListener;
    private OpenVpnThreadListener threadListener;
    /**
     * Set by onFinished and never reset; it gates status and error forwarding and changes what
     * stop does.
     */
    private boolean finished;
    private OpenVpnConfiguration config;
    private LocalServerSocket serverSocket;
    private LocalSocket connectionSocket;
    /**
     * Descriptors received as ancillary data, kept in arrival order; each PROTECTFD request takes
     * the oldest one with pollFirst.
     */
    private LinkedList<FileDescriptor> pendingFileDescriptors;
    private boolean active;
    /**
     * Cleared by releaseHold and checked by sendNetworkChange.
     */
    private boolean holdPending;
    /**
     * Time of the last hold release, used to space out releases: a HOLD arriving within 5000 ms of
     * it waits 3 s first.
     */
    private long lastHoldTime;
    /**
     * Sent with OpenVPN's bytecount command, which takes an interval in seconds.
     */
    private int byteCountInterval;
    /**
     * Fingerprint from buildConfigString, taken when the tunnel was last built;
     * getPersistTunAction compares the current settings against it.
     */
    private String lastConfig;
    private String domain;
    private String ipv6Address;
    /**
     * Set by setIfconfig when the netmask field turns out to be a remote peer address; addRoute
     * sends routes through this gateway into the tunnel.
     */
    private String peerAddress;
    /**
     * Taken from IFCONFIG; unlike the other settings, establishTun does not clear it.
     */
    private int mtu;

    /**
     * Settings gathered between NEED-OK requests; establishTun reads them and then clears them.
     */
    private final Vector<String> dnsServers;
    private final RouteCollector ipv4Routes;
    private final RouteCollector ipv6Routes;
    private Ipv4Network localSubnet;

    /**
     * Does not open any socket; openManagementSocket has to be called before the thread runs.
     */
    public OpenVpnManagementThread(OpenVpnService vpnService, OpenVpnConfiguration config) {
        pendingFileDescriptors = new LinkedList<>();
        active = true;
        holdPending = false;
        lastHoldTime = 0;
        byteCountInterval = 2;
        domain = null;
        localSubnet = null;
        ipv6Address = null;
        dnsServers = new Vector<>();
        ipv4Routes = new RouteCollector();
        ipv6Routes = new RouteCollector();

        this.vpnService = vpnService;
        this.config = config;
        finished = false;
        Logger.debug(LOG_TAG, "creating with configuration: \n" + config.toString());
    }

    /**
     * Reads the raw descriptor number through the hidden getInt$ method and asks
     * VpnService.protect to keep that socket's traffic out of the tunnel. Every failure, including
     * a null descriptor, ends in the catch, is only logged, and sends no reply.
     */
    private void protectFd(FileDescriptor fd) {
        try {
            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
            int fdint = (Integer) getInt.invoke(fd);
            try {
                // A false result turns into an IOException that the outer catch logs; the finally
                // block still closes the local copy.
                if (!vpnService.protect(fdint)) {
                    throw new IOException("Could not protect VPN socket");
                }
            } finally {
                // our copy of the received descriptor; OpenVPN keeps its own
                ParcelFileDescriptor.adoptFd(fdint).close();
            }
        } catch (Exception ex) {
            Logger.error(LOG_TAG, "Protecting failed! " + ex.getMessage());
            ex.printStackTrace();
            Logger.info(LOG_TAG, String.format("Failed to retrieve fd from socket: %s", fd));
            return;
        }
    }

    /**
     * Accepts only the "tun" argument; in any other case, or when establishTun yields nothing, it
     * returns false and processNeedOk answers cancel. On success the descriptor number is wrapped
     * in a new FileDescriptor through the hidden setInt$ method and sent with the needok reply, so
     * OpenVPN gets the tunnel together with the message.
     */
    private boolean openTunDevice(String cmd, String arg) {
        if (!arg.equals("tun")) {
            return false;
        }

        ParcelFileDescriptor parcelFd = establishTun();
        if (parcelFd == null) {
            return false;
        }

        int fdint = parcelFd.getFd();

        try {
            Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
            FileDescriptor fdtosend = new FileDescriptor();
            setInt.invoke(fdtosend, fdint);
            FileDescriptor[] fds = { fdtosend };

            // Ancillary descriptors go out with the next write, so they are attached just before
            // the reply and removed straight after it, so that later commands do not carry them.
            connectionSocket.setFileDescriptorsForSend(fds);

            String cmdString = String.format("needok '%s' %s\n", cmd, "ok");
            sendCommand(cmdString);

            connectionSocket.setFileDescriptorsForSend(null);
            parcelFd.close();
        } catch (NoSuchMethodException ex) {
            Logger.error(LOG_TAG, "Exception " + ex.getMessage());
            ex.printStackTrace();
            return false;
        } catch (IllegalArgumentException ex) {
            Logger.error(LOG_TAG, "Exception " + ex.getMessage());
            ex.printStackTrace();
            return false;
        } catch (IllegalAccessException ex) {
            Logger.error(LOG_TAG, "Exception " + ex.getMessage());
            ex.printStackTrace();
            return false;
        } catch (InvocationTargetException ex) {
            Logger.error(LOG_TAG, "Exception " + ex.getMessage());
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            Logger.error(LOG_TAG, "Exception " + ex.getMessage());
            ex.printStackTrace();
            return false;
        } finally {
            // on a failure too, nothing is left to send and the interface is released
            connectionSocket.setFileDescriptorsForSend(null);
            try {
                parcelFd.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Handles every complete line and returns the unfinished tail to be joined with the next read.
     * Example: "A\r\nB\nC" handles A, then B, and returns "C".
     */
    private String processLines(String buffer) {
        while (buffer.contains("\n")) {
            String[] tokens = buffer.split("\\r?\\n", 2);
            processCommand(tokens[0]);
            if (tokens.length == 1) {
                buffer = "";
            } else {
                buffer = tokens[1];
            }
        }

        return buffer;
    }

    /**
     * Runs the whole session on the calling thread, reading up to 2048 bytes at a time. Whatever
     * way the loop ends, the socket is closed and onFinished is called.
     */
    private void manageConnection() {
        Logger.debug(LOG_TAG, "Management thread started!");
        final int maxLen = 2048;
        byte[] buffer = new byte[maxLen];
        int numBytesRead = 0;
        String pendingData = "";

        try {
            // Blocks until OpenVPN connects.
            connectionSocket = serverSocket.accept();
            // Refuse to accept connection after the first one
            serverSocket.close();
            if (connectionSocket == null) {
                throw new IOException("Connection was refused!");
            }
            InputStream is = connectionSocket.getInputStream();

            while (numBytesRead != -1) {
                FileDescriptor[] fds = null;
                numBytesRead = is.read(buffer);
                // End of stream: the socket is closed and finishing is reported
                if (numBytesRead == -1) {
                    break;
                }

                try {
                    // Descriptors are collected before the text is parsed, so a PROTECTFD line in
                    // the same read finds its descriptor already queued.
                    fds = connectionSocket.getAncillaryFileDescriptors();
                } catch (IOException ex) {
                    Logger.error(LOG_TAG,"Error reading file descriptors from socket! " + ex.getMessage());
                    ex.printStackTrace();
                }
                if (fds != null) {
                    Collections.addAll(pendingFileDescriptors, fds);
                }
                String newData = new String(buffer, 0, numBytesRead, "UTF-8");
                // pendingData holds a partial line from the previous read until its newline
                // arrives.
                pendingData = processLines(pendingData + newData);
            }
        } catch (IOException ex) {
            Logger.error(LOG_TAG, "Socket was closed! " + ex.getMessage());
            ex.printStackTrace();
            // Reported before onFinished, because onError is dropped once finished is true.
            onError(ex);
        } finally {
            try {
                if (connectionSocket != null) {
                    connectionSocket.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        onFinished();
        Logger.debug(LOG_TAG, "Management thread finished!");
    }

    /**
     * Lines shaped like ">NAME:rest" are real-time notifications dispatched by NAME; for example
     * ">STATE:123,CONNECTED,SUCCESS,..." gives cmd "STATE" and event "123,CONNECTED,SUCCESS,...".
     * Any other line is treated as a reply to a command sent earlier.
     */
    private void processCommand(String command) {
        Logger.debug(LOG_TAG, "processCommand = " + command);
        if (command.startsWith(">") && command.contains(":")) {
            String[] parts = command.split(":", 2);
            String cmd = parts[0].substring(1);
            String event = parts[1];

            Logger.debug(LOG_TAG, "command: " + cmd);

            if (cmd.equals("FATAL")) {
                Logger.error(LOG_TAG, "Fatal command received, closing managment thread");
                stop();
                return;
            }
            if (cmd.equals("PASSWORD")) {
                processPassword(command);
                return;
            }
            if (cmd.equals("HOLD")) {
                releaseHold();
                return;
            }
            if (cmd.equals("NEED-OK")) {
                processNeedOk(event);
                return;
            }
            if (cmd.equals("STATE")) {
                processState(event);
                return;
            }
            // Reached only for notifications whose name is none of those above, such as log lines.
            if (command.contains("Cannot open TUN")) {
                onTunError("Cannot open TUN");
                return;
            }
        }
        else {
            if (command.startsWith("ERROR:")) {
                processErrorCommand(command);
                return;
            }
            // With no descriptor queued, the request is ignored.
            if (command.startsWith("PROTECTFD: ")) {
                FileDescriptor fdtoProtect = pendingFileDescriptors.pollFirst();
                if (fdtoProtect != null) {
                    protectFd(fdtoProtect);
                }
                return;
            }
            else {
                // Catches plain state lines such as "123,CONNECTED,SUCCESS,x", which have at least
                // four comma fields; processState reads the second field of them.
                String[] splitted = command.split(",");
                if (splitted.length > 3) {
                    String state = splitted[1];
                    String maybeSuccess = splitted[2];
                    if (state.equals("CONNECTED") && maybeSuccess.equals("SUCCESS")) {
                        processState(command);
                        return;
                    }
                    Logger.verbose(LOG_TAG, "Got unrecognized line from managment" + command);
                    return;
                }
                Logger.verbose(LOG_TAG, "Got unrecognized line from managment" + command);
                return;
            }
        }
    }

    /**
     * Takes the second comma field as the state name. Example: "123,ASSIGN_IP,,x" gives
     * "ASSIGN_IP", which maps to STATE_CODE_ASSIGN_IP.
     */
    private void processState(String argument)
    {
        String[] vals = argument.split(",", 3);
        String stateName = vals[1];

        Logger.info(LOG_TAG, "processState = " + argument + "\n" + stateName);

        ConnectionState state = null;
        try {
            state = ConnectionState.valueOf(stateName);
        } catch (IllegalArgumentException ex) {
            // an unknown state name leaves state null
        }

        if (state == null) {
            Logger.error(LOG_TAG, "State was not recognized");
            return;
        }

        Logger.info(LOG_TAG, "Current state: " + state);

        int mappedStatus = OpenVpnStatus.STATE_CODE_UNKNOWN;
        switch (state) {
            case WAIT:
                mappedStatus = OpenVpnStatus.STATE_CODE_CONNECTING;
                break;
            case AUTH:
                mappedStatus = OpenVpnStatus.STATE_CODE_AUTHORIZATION;
                break;
            case GET_CONFIG:
                mappedStatus = OpenVpnStatus.STATE_CODE_READ_CONFIGURATION;
                break;
            case ASSIGN_IP:
                mappedStatus = OpenVpnStatus.STATE_CODE_ASSIGN_IP;
                break;
            case ADD_ROUTES:
                mappedStatus = OpenVpnStatus.STATE_CODE_CONFIGURE_ROUTES;
                break;
            case CONNECTED:
                mappedStatus = OpenVpnStatus.STATE_CODE_CONNECTED;
                break;
            // EXITING stops the session and reports no status, because mappedStatus stays unknown.
            case EXITING:
                stop();
                break;
            case RECONNECTING:
                mappedStatus = OpenVpnStatus.STATE_CODE_CONNECTING;
                break;
            default:
                mappedStatus = OpenVpnStatus.STATE_CODE_UNKNOWN;
                break;
        }
        // RESOLVE, TCP_CONNECT and any other unmapped state produce no callback.
        if (mappedStatus != OpenVpnStatus.STATE_CODE_UNKNOWN) {
            onStatusChanged(new OpenVpnStatus(mappedStatus));
        }
    }

    /**
     * Binds a LocalSocket at the filesystem path from the configuration and wraps its descriptor
     * as a server socket; manageConnection later accepts on it.
     */
    public void openManagementSocket() throws IOException {
        Logger.debug(LOG_TAG, "Open management interface");
        String serverSocketPath = config.getManagementSocketPath();
        LocalSocket socket = new LocalSocket();
        LocalSocketAddress address = new LocalSocketAddress(serverSocketPath, LocalSocketAddress.Namespace.FILESYSTEM);
        socket.bind(address);
        serverSocket = new LocalServerSocket(socket.getFileDescriptor());
    }

    public void setStatusListener(OpenVpnStatusChangedListener listener) {
        statusListener = listener;
    }

    public void setThreadListener(OpenVpnThreadListener listener) {
        threadListener = listener;
    }

    /**
     * Closes the connection socket if there is one, otherwise the server socket. Closing the
     * connection ends the read loop in manageConnection, which then calls onFinished; onFinished
     * is called directly only when neither socket exists or closing fails. Always returns true.
     */
    private boolean stopOpenVpn() {
        Logger.debug(LOG_TAG, "stopOpenVPN");
        try {
            if (connectionSocket != null) {
                Logger.debug(LOG_TAG, "stopOpenVPN connectionSocket.close");
                connectionSocket.close();
            } else if (serverSocket != null) {
                Logger.debug(LOG_TAG, "stopOpenVPN connectionServerSocket.close");
                serverSocket.close();
            } else {
                Logger.debug(LOG_TAG, "stopOpenVPN onFinished");
                onFinished();
            }
        } catch (IOException ex) {
            Logger.error(LOG_TAG, "stopOpenVPN IOException " + ex.getMessage());
            ex.printStackTrace();
            onFinished();
        }
        return true;
    }


    private void onProxyVerificationFailed() {
        Logger.error(LOG_TAG, "Proxy verification failed!");
        onStatusChanged(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_PROXY_AUTH_FAILED));
    }

    private void onTunError(String msg) {
        Logger.error(LOG_TAG, "TUN Error while starting open vpn connection! " + msg);
        onStatusChanged(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_TUN_ERROR));
    }

    /**
     * Does nothing until a connection exists, and write failures are only logged, so callers never
     * learn whether a command went out. Callers must add the trailing newline themselves.
     */
    public void sendCommand(String cmd) {
        try {
            if (connectionSocket != null && connectionSocket.getOutputStream() != null) {
                connectionSocket.getOutputStream().write(cmd.getBytes());
                connectionSocket.getOutputStream().flush();
            }
        } catch (IOException ex) {
            Logger.error(LOG_TAG, "Can't write to socket! " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Answers a HOLD notification. If the previous release was less than 5 s ago, it first sleeps
     * 3 s on the management thread, which also holds up reading further lines. It then releases
     * the hold and turns on byte counts, state notifications and log notifications; the state
     * notifications are what drive processState.
     */
    private void releaseHold() {
        Logger.verbose(LOG_TAG, "releaseHoldCmd");
        long now = System.currentTimeMillis();
        if ((now - lastHoldTime) < 5000) {
            try {
                Logger.debug(LOG_TAG, "waiting for 3 seconds...");
                Thread.sleep(3000);
           } catch (InterruptedException ex) {
               Logger.error(LOG_TAG, "Exception " + ex.getMessage());
               ex.printStackTrace();
           }
        }
        holdPending = false;
        lastHoldTime = System.currentTimeMillis();
        sendCommand("hold release\n");
        sendCommand("bytecount " + byteCountInterval + "\n");
        sendCommand("state on\n");
        sendCommand("log on all\n");
    }

    /**
     * event is the text after ">NEED-OK:"; the request name sits between the first pair of single
     * quotes and the argument follows the next colon. Example: "Need 'DNSDOMAIN' confirmation
     * MSG:example.org" gives "DNSDOMAIN" and "example.org". Known requests get a "needok 'NAME'
     * ok" reply unless ok is changed below; unknown ones get no reply.
     */
    private void processNeedOk(String event) {
        int begin = event.indexOf('\'') + 1;
        int end = event.indexOf('\'', begin);
        String cmdString = event.substring(begin, end);
        String[] argArray = event.split(":", 2);
        String argument = argArray[1];
        String ok = "ok";
        if (cmdString.equals("PROTECTFD")) {
            // An empty queue passes null here, and protectFd's catch logs it.
            FileDescriptor fdtoProtect = pendingFileDescriptors.pollFirst();
            protectFd(fdtoProtect);
        }else if (cmdString.equals("DNSSERVER")) {
            addDnsServer(argument);
        } else if (cmdString.equals("DNSDOMAIN")) {
            setSearchDomain(argument);
        } else if (cmdString.equals("ROUTE")) {
            // The argument has the form "dest mask gateway [dev name]": five fields carry a device
            // name, while three or four fields pass a null device.
            String[] routeparts = argument.split(" ");
            if (routeparts.length == 5) {
                assert(routeparts[3].equals("dev"));
                addRoute(routeparts[0], routeparts[1], routeparts[2], routeparts[4]);
            }
            else if(routeparts.length >= 3){
                addRoute(routeparts[0], routeparts[1], routeparts[2], null);
            }
        } else if (cmdString.equals("ROUTE6")) {
            String[] routeparts = argument.split(" ");
            addIpv6Route(routeparts[0], routeparts[1]);
        } else if (cmdString.equals("IFCONFIG")) {
            // The argument has the form "address netmask mtu mode", for example "a m 1500 net30".
            String[] ifconfigparts = argument.split(" ");
            int mtu = Integer.parseInt(ifconfigparts[2]);
            setIfconfig(ifconfigparts[0], ifconfigparts[1], mtu, ifconfigparts[3]);
        } else if (cmdString.equals("IFCONFIG6")) {
            setIfconfig6(argument);
        } else if (cmdString.equals("PERSIST_TUN_ACTION")) {
            // The reply carries the action word instead of ok.
            ok = getPersistTunAction();
        } else if (cmdString.equals("OPENTUN")) {
            // the tun device answer is already sent on success
            if (openTunDevice(cmdString, argument)) {
                return;
            }
            ok = "cancel";
        } else {
            Logger.error(LOG_TAG, "Unknown needok command " + event);
            return;
        }
        String cmd = String.format("needok '%s' %s\n", cmdString, ok);
        sendCommand(cmd);
    }


    /**
     * If the settings collected since the last build produce the same fingerprint as lastConfig,
     * the existing tunnel is kept with NOACTION. Otherwise KitKat and later answer
     * OPEN_AFTER_CLOSE, and older releases answer OPEN_BEFORE_CLOSE.
     */
    public String getPersistTunAction() {
        String tunConfigString = buildConfigString();
        if (tunConfigString.equals(lastConfig)) {
            return "NOACTION";
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return "OPEN_AFTER_CLOSE";
        } else {
            return "OPEN_BEFORE_CLOSE";
        }
    }

    /**
     * Builds a text fingerprint used only for equality checks; a null domain appears as the text
     * "null".
     */
    private String buildConfigString() {
        String cfg = "TUNCFG UNQIUE STRING ips:";
        if (localSubnet != null) {
            cfg += localSubnet.toString();
        }
        if(ipv6Address != null) {
            cfg += ipv6Address;
        }
        // getNetworks(true) and getNetworks(false) are listed under separate labels, so moving a
        // network between the two groups changes the fingerprint.
        cfg += "routes: " + TextUtils.join("|", ipv4Routes.getNetworks(true)) + TextUtils.join("|", ipv6Routes.getNetworks(true));
        cfg += "excl. routes:"+ TextUtils.join("|", ipv4Routes.getNetworks(false))+ TextUtils.join("|", ipv6Routes.getNetworks(false));
        cfg += "dns: "+ TextUtils.join("|", dnsServers);
        cfg +="domain: " + domain;
        cfg += "mtu: " + mtu;
        Logger.debug(LOG_TAG, "-------cfg = \n" + cfg);
        return cfg;
    }

    /**
     * Errors from OpenVPN are only logged; they change no state and notify no listener.
     */
    private void processErrorCommand(String command) {
        Logger.error(LOG_TAG, "onErrorCommand " + command);
    }


    /**
     * Answers proxy credential requests, using the quoted service name. For example, "Need 'HTTP
     * Proxy' username/password" sends a username and a password for "HTTP Proxy". An empty login
     * reports PROXY_AUTH_FAILED instead.
     */
    private void processPassword(String command) {
        Logger.error(LOG_TAG, "processPassword " + command);
        if (command.contains("Need") && command.contains("username/password")) {
            String proxyLogin = config.getProxyLogin();
            String proxyPassword = config.getProxyPassword();
            Logger.debug(LOG_TAG, "proxy credentials " + proxyLogin);

            if (TextUtils.isEmpty(proxyLogin)) {
                Logger.error(LOG_TAG, "Proxy config doesn't exist!");
                onProxyVerificationFailed();
                return;
            }
            Logger.debug(LOG_TAG, "Proxy credentials was found! " + proxyLogin);
            // Both the username and the password are sent in one write, each tagged with the
            // quoted service name.
            String serviceName = parseServiceName(command);
            String uPass = "username \"" + serviceName + "\" " + proxyLogin + "\n";
            uPass += "password \"" + serviceName + "\" " + proxyPassword + "\n";
            Logger.debug(LOG_TAG, "auth Data prepared for " + serviceName);
            sendCommand(uPass);
        } else if (command.contains("Verification Failed")) {
            Logger.debug(LOG_TAG, "command contains verification failed!");
            onProxyVerificationFailed();
        }
    }

    /**
     * Null means not a tunnel route; names starting with "tun", "(null)" and "vpnservice-tun"
     * count as tunnel routes.
     */
    private boolean isTunInterface(String device) {
        return device != null && (device.startsWith("tun") || "(null)".equals(device) || "vpnservice-tun".equals(device));
    }

    /**
     * dst has the form "address/bits"; an UnknownHostException is logged and the route is dropped.
     */
    public void addIpv6Route(String dst, String device) {
        Logger.debug(LOG_TAG, String.format("AddRoute %s %s", dst, device));
        String[] parts = dst.split("/");
        boolean tunRoute = isTunInterface(device);
        try {
            Inet6Address inet6Address = (Inet6Address) InetAddress.getAllByName(parts[0])[0];
            int bits = Integer.parseInt(parts[1]);
            ipv6Routes.addIpv6Route(inet6Address, bits, tunRoute);
        } catch (UnknownHostException ex) {
            Logger.error(LOG_TAG, "Exception " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * When the parsed prefix is 32 but the netmask field is not all ones, the field is compared
     * with the local address over the top 31 bits, or 30 for net30 mode. If they share that block,
     * the subnet takes the shorter prefix; otherwise the field is kept as peerAddress.
     */
    public void setIfconfig(String ipv4_address, String ipv4_netmask, int mtu, String mode) {
        localSubnet = new Ipv4Network(ipv4_address, ipv4_netmask);
        int prefixLength = localSubnet.prefixLength;
        this.mtu = mtu;
        peerAddress = null;
        if (prefixLength == 32 && !ipv4_netmask.equals("255.255.255.255")) {
            long ip = Ipv4Network.ipToLong(ipv4_netmask);
            int p2p_nm = 31;
            if ("net30".equals(mode)) {
                p2p_nm = 30;
            }
            // For net30 the mask clears the low 2 bits; with the same first three octets, last
            // octets .5 and .6 both become .4, so they match and the prefix becomes 30.
            long mask = ~((1L << (32 - p2p_nm)) - 1);
            if ((ip & mask) == (localSubnet.asLong() & mask)) {
                localSubnet.prefixLength = p2p_nm;
            } else {
                if ("p2p".equals(mode)) {
                }
                peerAddress = ipv4_netmask;
            }
        }
    }

    public void addRoute(String dest, String mask, String gateway, String device) {
        Logger.debug(LOG_TAG, String.format("AddRoute %s %s %s %s", dest, mask, gateway, device));
        Ipv4Network addr = new Ipv4Network(dest, mask);
        boolean tunRoute = isTunInterface(device);
        // The gateway is treated as a /32 network so it can be compared with the local subnet.
        RouteCollector.RouteEntry gatewayNetwork = new RouteCollector.RouteEntry(new Ipv4Network(gateway, 32), false);
        if (localSubnet == null) {
            return;
        }
        RouteCollector.RouteEntry localNetwork = new RouteCollector.RouteEntry(localSubnet, true);
        if (localNetwork.overlaps(gatewayNetwork)) {
            tunRoute = true;
        }
        if (gateway != null && (gateway.equals("255.255.255.255") || gateway.equals(peerAddress))) {
            tunRoute = true;
        }
        if (addr.prefixLength == 32 && mask.equals("255.255.255.255")) {
        }
        addr.normalize();
        ipv4Routes.addIpv4Route(addr, tunRoute);
    }

    /**
     * Returns the text between the first two single quotes; for example "Need 'HTTP Proxy'
     * username/password" gives "HTTP Proxy".
     */
    public String parseServiceName(String command) {
        String[] tWords = command.split("'");
        String serviceName = tWords[1].split("'")[0];
        Logger.debug(LOG_TAG, "serviceName = " + serviceName);
        return serviceName;
    }

    /**
     * Before finishing, it closes the sockets and the read loop reports finishing later. After
     * finishing, it calls onFinished again, so the thread listener gets another callback.
     */
    public void stop() {
        Logger.debug(LOG_TAG, "stop");
        if (!finished) {
            stopOpenVpn();
            return;
        }
        Logger.debug(LOG_TAG, "Thread has been already finished!");
        onFinished();
    }

    /**
     * Stored as "address/prefix"; establishTun splits it at the slash.
     */
    public void setIfconfig6(String ifconfig6) {
        ipv6Address = ifconfig6;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Dropped silently when there is no connection yet, because sendCommand does nothing in that
     * case.
     */
    public void sendNetworkChange() {
        if (holdPending == false) {
            sendCommand("network-change\n");
        }
    }

    public void addDnsServer(String dnsServer) {
        dnsServers.add(dnsServer);
    }


    /**
     * Keeps the first domain it receives; later ones are ignored until establishTun resets the
     * field.
     */
    public void setSearchDomain(String domain) {
        if (this.domain == null) {
            this.domain = domain;
        }
    }

    /**
     * Needs an IPv4 or an IPv6 address, and returns null without either one. An invalid address
     * aborts the build, while an invalid DNS server or route is only skipped. The session name is
     * the region name and description from the configuration.
     */
    public ParcelFileDescriptor establishTun() {
        VpnService.Builder builder = vpnService.getVpnBuilder();
        if ((localSubnet == null) && (ipv6Address == null)) {
            return null;
        }

        if (localSubnet != null) {
            try {
                builder.addAddress(localSubnet.address, localSubnet.prefixLength);
            } catch (IllegalArgumentException ex) {
                Logger.error(LOG_TAG, "Exception " + ex.getMessage());
                ex.printStackTrace();
                return null;
            }
        }

        if (ipv6Address != null) {
            String[] ipv6parts = ipv6Address.split("/");
            try {
                builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
            } catch (IllegalArgumentException ex) {
                Logger.error(LOG_TAG, "Exception " + ex.getMessage());
                ex.printStackTrace();
                return null;
            }
        }
        for (String dns : dnsServers) {
            try {
                builder.addDnsServer(dns);
            } catch (IllegalArgumentException e) {
                Logger.error(LOG_TAG, "Exception " + e.getMessage());
                e.printStackTrace();
            }
        }
        builder.setMtu(mtu);
        Collection<RouteCollector.RouteEntry> positiveIPv4Routes = ipv4Routes.getVpnRoutes();
        Collection<RouteCollector.RouteEntry> positiveIPv6Routes = ipv6Routes.getVpnRoutes();
        for (RouteCollector.RouteEntry route : positiveIPv4Routes) {
            try {
                builder.addRoute(route.toIpv4String(), route.prefixLength);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        for (RouteCollector.RouteEntry route6 : positiveIPv6Routes) {
            try {
                builder.addRoute(route6.toIpv6String(), route6.prefixLength);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        if (domain != null) {
            builder.addSearchDomain(domain);
        }
        String sessionString = "";
        sessionString += config.getRegionName() + "\n";
        sessionString += config.getRegionDescription() + "\n";
        builder.setSession(sessionString);

        if (dnsServers.size() == 0) {
            Logger.error(LOG_TAG, "DNS Server not detected!");
        }

        // The fingerprint is taken before the settings are cleared, so it describes this tunnel;
        // clearing happens even if establish fails, so the next round starts empty.
        lastConfig = buildConfigString();
        dnsServers.clear();
        ipv4Routes.clear();
        ipv6Routes.clear();
        localSubnet = null;
        ipv6Address = null;
        domain = null;
        try {
            // Builder.establish returns null when the app is not prepared for VPN use;
            // openTunDevice treats null as failure and replies cancel.
            return builder.establish();
        } catch (Exception ex) {
            Logger.error(LOG_TAG, "Exception " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Dropped once the session has finished.
     */
    @Override
    public void onError(Exception exception) {
        if (threadListener != null && finished == false) {
            threadListener.onError(exception);
        }
    }

    /**
     * finished is set before the listener runs, so status and error callbacks made after this
     * point are suppressed.
     */
    @Override
    public void onFinished() {
        finished = true;
        if (threadListener != null) {
            threadListener.onFinished();
        }
    }

    /**
     * Forwarded only while the session has not finished.
     */
    @Override
    public void onStatusChanged(OpenVpnStatus status) {
        if (statusListener != null && finished == false) {
            statusListener.onStatusChanged(status);
        }
    }

    /**
     * Blocks for the whole management session, because accept and the reads block, so it has to
     * run on its own thread.
     */
    @Override
    public void run() {
        Logger.debug(LOG_TAG, "run");
        manageConnection();
    }
}
