/*
 * Starts and stops the VPN as the device moves between networks, following an integer reconnect
 * mode, and retries attempts that stay in CONNECTING for 30 seconds. initialize must run first: it
 * stores the context and status updater, reads the mode from preferences and subscribes to network
 * changes, which reach updateNetworkState to classify the active network and decide whether to
 * stop, wait or start. onStatusChanged feeds back the VPN status code, which updateNetworkState
 * and the timeout read and which starts or cancels the timer. Starts and stops go through the
 * service obtained from VpnServiceConnection, some on a separate thread.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.AutoConnectModes;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnManagerImpl;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks the current network type and, according to the reconnect mode, starts or stops the VPN as
 * networks change. It also times connection attempts that stay in CONNECTING too long.
 */
public class VpnNetworkController {
    public static final String LOG_TAG = "VpnNetworkController";

    /**
     * Mobile and protected Wi-Fi map directly, while unprotected Wi-Fi and every other connection
     * type become CONNECTED_WIFI_UNPROTECTED. DISCONNECTED is set only when no network info is
     * available and the mode is not 3.
     */
    enum NetworkState {
        CONNECTED_WIFI_PROTECTED,
        CONNECTED_WIFI_UNPROTECTED,
        CONNECTED_MOBILE,
        DISCONNECTED,
    }

    private VpnNetworkController() {
    }

    private static VpnNetworkController instance;

    /**
     * Created lazily on the first call; every caller then shares this one instance and its network
     * and status state.
     */
    public static VpnNetworkController getInstance() {
        if (instance == null) {
            instance = new VpnNetworkController();
        }

        return instance;
    }

    private OpenVpnManagerImpl statusUpdater;
    private Context context;
    private ConnectivityManager connectivityManager;

    /**
     * Set only by the network callback on Android M and later, so older devices always fall back
     * to the system's active network info.
     */
    private Network activeNetwork;
    /**
     * Network.toString of the tracked network; it filters repeated onAvailable reports and tells
     * whether an onLost concerns the tracked network.
     */
    private String lastNetworkId;

    /**
     * Last code passed to onStatusChanged; volatile because the Timer thread reads it in
     * onConnectionTimeout.
     */
    private volatile int statusCode;
    /**
     * Modes 1 to 4 get special handling in updateNetworkState; any other value accepts every
     * network and never stops the VPN on a change.
     */
    private int reconnectMode;

    /**
     * Null until the first classification; while it is null, hasNetworkConnection reports true
     * because only DISCONNECTED counts as no connection.
     */
    private static volatile NetworkState networkState;
    /**
     * Holds at most one pending timeout, since startTimeout cancels the previous Timer first.
     */
    private Timer reconnectTimer;

    private void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * True for every status except UNKNOWN, DISABLED and WAITING_FOR_NETWORK. Decides whether an
     * unacceptable network must drop the current attempt or connection.
     */
    private boolean isConnectingStatus() {
        return statusCode != OpenVpnStatus.STATE_CODE_UNKNOWN &&
                statusCode != OpenVpnStatus.STATE_CODE_DISABLED &&
                statusCode != OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK;
    }

    /**
     * Classifies the active network into networkState, then applies the reconnect mode. Called
     * from the network callback, the receiver, the timeout and setReconnectMode.
     */
    private void updateNetworkState() {
        NetworkInfo activeNetworkInfo;
        // On Lollipop and later, with a network tracked by the callback, asks about that network;
        // otherwise uses the system's default active network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && this.activeNetwork != null) {
            activeNetworkInfo = connectivityManager.getNetworkInfo(this.activeNetwork);
        } else {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }

        if (activeNetworkInfo != null) {
            // Captured before reclassifying so the mode rules can tell a change of state from a
            // repeat; it is null on the first call, which counts as a change.
            NetworkState lastNetworkState = networkState;
            boolean reconnect;

            switch (activeNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    networkState = NetworkState.CONNECTED_MOBILE;
                    break;
                // Unprotected Wi-Fi falls through to default, so it shares
                // CONNECTED_WIFI_UNPROTECTED with every type other than mobile and Wi-Fi.
                case ConnectivityManager.TYPE_WIFI:
                    if (isProtectedWifi()) {
                        networkState = NetworkState.CONNECTED_WIFI_PROTECTED;
                        break;
                    }
                default:
                    networkState = NetworkState.CONNECTED_WIFI_UNPROTECTED;
                    break;
            }

            if (lastNetworkState != null) {
                Logger.debug(LOG_TAG, "connection: Last network state   : " + lastNetworkState.name());
            }
            Logger.debug(LOG_TAG, "connection: Current network state: " + networkState.name());

            // whether the current network is acceptable for the selected reconnect mode
            switch (reconnectMode) {
                // Mode 1 accepts everything but mobile, 2 only unprotected Wi-Fi and other
                // non-mobile types, 4 only mobile, and 3 nothing. Example: mode 2 on a WPA_PSK
                // network gives CONNECTED_WIFI_PROTECTED, so reconnect is false.
                case 1:
                    reconnect = (networkState != NetworkState.CONNECTED_MOBILE);
                    break;
                case 2:
                    reconnect =
                            (networkState != NetworkState.CONNECTED_WIFI_PROTECTED &&
                                    networkState != NetworkState.CONNECTED_MOBILE);
                    break;
                case 4:
                    reconnect = (networkState == NetworkState.CONNECTED_MOBILE);
                    break;
                case 3:
                    reconnect = false;
                    break;
                default:
                    reconnect = true;
            }


            if (lastNetworkState != networkState) {
                // Mode 3 stops the VPN on every state change, including the first classification,
                // and returns before the waiting check, so it never restarts the VPN here.
                if (reconnectMode == 3) {
                    stopVpnInBackground();
                    return;
                } else if (reconnectMode == 1 ||
                        reconnectMode == 2 ||
                        reconnectMode == 4) {
                    // On a network the mode rejects, any status other than UNKNOWN, DISABLED or
                    // WAITING_FOR_NETWORK moves to WAITING_FOR_NETWORK and the VPN stops off the
                    // calling thread.
                    if (!reconnect && isConnectingStatus()) {
                        Logger.debug(LOG_TAG, "New connection don't compliments reconnect mode");
                        setWaitingForNetwork();
                        return;
                    }
                }
            }

            // Also runs when the state is unchanged. Re-evaluating while WAITING_FOR_NETWORK
            // therefore restarts the VPN once the network qualifies.
            if (statusCode == OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK && reconnect) {
                Logger.debug(LOG_TAG, "Connected to the acceptable network. Enable VPN");
                startVpn();
            }
        } else {
            // With no network info, mode 3 stops the VPN but leaves networkState as it was; other
            // modes mark DISCONNECTED, which hasNetworkConnection and onConnectionTimeout read.
            if (reconnectMode == 3) {
                stopVpnInBackground();
            } else {
                networkState = NetworkState.DISCONNECTED;
            }
        }
    }

    /**
     * Returns true only when the connected SSID matches a configured network that uses key
     * management or a WEP key. A null configuration list or an SSID with no entry gives false, so
     * the network counts as unprotected.
     */
    private boolean isProtectedWifi() {
        WifiManager wifiMan = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String connectedSSID = wifiInfo.getSSID();

        List<WifiConfiguration> knownWifiList = wifiMan.getConfiguredNetworks();
        WifiConfiguration currentConf = null;
        boolean isWifiSecured = false;

        if (knownWifiList != null) {
            for (WifiConfiguration cfg : knownWifiList) {
                // Exact string comparison of the stored SSID with the one reported for the current
                // connection; the first match wins.
                if (cfg.SSID.equals(connectedSSID)) {
                    currentConf = cfg;
                    break;
                }
            }

            if (currentConf != null) {
                // Any one of WPA_PSK, IEEE8021X or WPA_EAP key management, or a first WEP key, is
                // enough to mark the network protected.
                if (currentConf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                        || currentConf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)
                        || currentConf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                        || currentConf.wepKeys[0] != null) {
                    isWifiSecured = true;
                }
            }
        }

        return isWifiSecured;
    }

    /**
     * Runs on the Timer thread 30 seconds after entering CONNECTING and acts only if the status is
     * still CONNECTING. With a network it restarts the VPN; with state DISCONNECTED it switches to
     * waiting.
     */
    private void onConnectionTimeout() {
        if (statusCode == OpenVpnStatus.STATE_CODE_CONNECTING && hasNetworkConnection()) {
            Logger.debug(LOG_TAG, "connection: Connecting takes too much time. Trying to reconnect...");

            updateNetworkState();
            // A network that the mode rejects has already moved to waiting and stopped the VPN.
            if (statusCode != OpenVpnStatus.STATE_CODE_CONNECTING) {
                return;
            }

            // Both calls run synchronously on the Timer thread, stop first and then start.
            stopVpn();
            startVpn();
        } else if (statusCode == OpenVpnStatus.STATE_CODE_CONNECTING &&
                networkState == NetworkState.DISCONNECTED) {
            Logger.debug(LOG_TAG, "connection: No network connection. Waiting for connection");
            setWaitingForNetwork();
        }
    }

    private void startTimeout() {
        cancelTimeout();
        Logger.debug(LOG_TAG, "connection: Start timeout");

        // A fresh Timer is needed because a cancelled Timer cannot schedule again; its thread runs
        // onConnectionTimeout after 30000 ms.
        reconnectTimer = new Timer();
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.debug(LOG_TAG, "connection: Time is out");

                onConnectionTimeout();
            }
        }, 30000L);
    }

    private void cancelTimeout() {
        if (reconnectTimer != null) {
            Logger.debug(LOG_TAG, "connection: Reconnect timeout detected. Cancelling");

            // cancel discards the pending task and ends the Timer thread; nulling the field makes
            // a second cancelTimeout do nothing.
            reconnectTimer.cancel();
            reconnectTimer.purge();
            reconnectTimer = null;
        }
    }

    /**
     * VpnServiceConnection may first bind and wait for the connection. Failures are only printed,
     * and nothing is reported from here.
     */
    private void startVpn() {
        try {
            VpnServiceConnection.getInstance().getVpnService(context).startVpn();
        } catch (KSException | RemoteException e) {
            e.printStackTrace();
        }
    }

    private void stopVpn() {
        try {
            VpnServiceConnection.getInstance().getVpnService(context).stopVpn();
        } catch (RemoteException | KSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs stopVpn on a new thread named DisablerThread, so the caller returns at once instead of
     * waiting for binding and the remote call. The stop may finish after the caller has moved on.
     */
    private void stopVpnInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopVpn();
            }
        }, "DisablerThread")
                .start();
    }


    /**
     * WAITING_FOR_NETWORK is the state in which updateNetworkState and setReconnectMode restart the
     * VPN once the network is acceptable.
     */
    private void setWaitingForNetwork() {
        // The waiting status reaches the status updater before the background stop starts.
        statusUpdater.updateStatus(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK));

        stopVpnInBackground();
    }

    /**
     * Only re-evaluates while waiting, so a mode that now accepts the current network restarts the
     * VPN. In other states the new mode applies from the next network change.
     */
    public void setReconnectMode(int value) {
        Logger.debug(LOG_TAG, "Reconnect mode changed: " + AutoConnectModes.modeLabel(value));

        this.reconnectMode = value;

        if (statusCode == OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK) {
            updateNetworkState();
        }
    }

    public void initialize(Context context, OpenVpnManagerImpl statusUpdater) {
        this.context = context;
        this.statusUpdater = statusUpdater;

        // Restores the mode last stored under this key; setReconnectMode does not write it.
        reconnectMode = SdkPreferences
                .getInstance()
                .getIntPreference("VPNU_LAST_RECONNECT_MODE");

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Android M and later follow individual networks through a NetworkCallback; older versions
        // reclassify on each CONNECTIVITY_ACTION broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager.NetworkCallback networkCallback =
                    new ConnectivityManager.NetworkCallback() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);

                            // A report for the network already tracked is ignored; any other
                            // network becomes the tracked one and is classified at once.
                            if (!network.toString().equals(lastNetworkId)) {
                                lastNetworkId = network.toString();
                                activeNetwork = network;
                                updateNetworkState();
                            }
                        }

                        @SuppressLint("NewApi")
                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);

                            // Only the loss of the tracked network counts. After 1000 ms the
                            // system's default network, if any, is adopted. Otherwise
                            // activeNetwork keeps the lost network, and if its info comes back
                            // null the no-network branch runs.
                            if (network.toString().equals(lastNetworkId)) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (connectivityManager.getActiveNetwork() != null) {
                                            activeNetwork = connectivityManager.getActiveNetwork();
                                            lastNetworkId = activeNetwork.toString();
                                        }

                                        updateNetworkState();
                                    }
                                }, 1000);
                            }
                        }
                    };

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        } else {
            ConnectivityReceiver receiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Calls onReceive once directly so the network is classified at startup, before any
            // broadcast arrives.
            receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public void onStatusChanged(OpenVpnStatus openVpnStatus) {
        Logger.debug(LOG_TAG, "OpenVPN status handled: " + openVpnStatus.toString());

        // statusCode still holds the previous code here, so it must be updated last. Leaving
        // CONNECTING cancels the timer, entering it starts it, and a repeated CONNECTING keeps the
        // running timer.
        if (statusCode == OpenVpnStatus.STATE_CODE_CONNECTING &&
                openVpnStatus.getStatusCode() != statusCode) {
            cancelTimeout();
        }

        // Example: DISABLED followed by CONNECTING starts the 30 s timer. CONNECTING followed by
        // CONNECTED cancels it in the block above.
        if (openVpnStatus.getStatusCode() == OpenVpnStatus.STATE_CODE_CONNECTING &&
                statusCode != openVpnStatus.getStatusCode()) {
            startTimeout();
        }

        setStatusCode(openVpnStatus.getStatusCode());
    }

    /**
     * Also true while networkState is null, and in mode 3 after the network is lost, since that
     * branch keeps the previous state.
     */
    public boolean hasNetworkConnection() {
        return networkState != NetworkState.DISCONNECTED;
    }

    /**
     * Ignores the intent contents; every broadcast just reclassifies through updateNetworkState.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkState();
        }
    }

}
