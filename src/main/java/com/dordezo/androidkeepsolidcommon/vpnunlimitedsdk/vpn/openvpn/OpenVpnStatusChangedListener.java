package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

/**
 * Receives OpenVPN status changes. Called on the thread that reports the change, which may be a
 * worker thread.
 */
public interface OpenVpnStatusChangedListener {
    void onStatusChanged(OpenVpnStatus status);
}
