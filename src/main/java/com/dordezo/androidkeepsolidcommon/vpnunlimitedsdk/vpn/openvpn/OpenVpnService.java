/*
 * Declares what the OpenVPN layer needs from its hosting VPN service: configuration setup and
 * clearing, enabling and disabling the connection, status queries, socket protection, the platform
 * VpnService.Builder, and a reconnect mode, plus broadcast action and key names.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.net.VpnService;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.VpnBroadcastActions;

public interface OpenVpnService {

    /**
     * The action strings are read from the VpnBroadcastActions singleton once, when the
     * interface's static fields are first initialized.
     */
    String OPEN_VPN_STATE_BROADCAST_ACTION = VpnBroadcastActions.getInstance().openVpnStateAction;
    String OPEN_VPN_STATE_BROADCAST_STATUS_KEY = "OPEN_VPN_STATE_BROADCAST_STATUS_KEY";
    String ENABLE_VPN_CONNECTION_BROADCAST_ACTION = VpnBroadcastActions.getInstance().enableVpnConnectionAction;
    String DISABLE_VPN_CONNECTION_BROADCAST_ACTION = VpnBroadcastActions.getInstance().disableVpnConnectionAction;
    String CHECK_SERVICE_CONNECTION_BROADCAST_ACTION = VpnBroadcastActions.getInstance().checkServiceConnectionAction;

    void setup(final OpenVpnConfig config) throws KSException;
    boolean isConfigurationSetupCompleted();

    void enableVPN() throws KSException;
    void disableVPN();
    void clearConfiguration() throws KSException;

    OpenVpnStatus getStatus();
    boolean isVpnEnabled();

    boolean protect(final int socket);
    VpnService.Builder getVpnBuilder();

    void setReconnectMode(final int reconnectMode);
}
