package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service;

import android.os.RemoteException;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;

/**
 * A RemoteException that carries the service's response, so the caller can pass its code and
 * message on instead of a generic error.
 */
public class VpnRemoteException extends RemoteException {

    private final KSResponse response;

    public VpnRemoteException(KSResponse response) {
        super(response.getResponseMessage());
        this.response = response;
    }

    public KSResponse getResponse() {
        return response;
    }
}
