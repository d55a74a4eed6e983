package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

/**
 * Receives the end of an OpenVPN worker thread. onError may be followed by onFinished.
 */
public interface OpenVpnThreadListener {
    void onError(Exception e);

    void onFinished();
}
