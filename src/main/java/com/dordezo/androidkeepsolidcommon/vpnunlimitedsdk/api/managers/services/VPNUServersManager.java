/*
 * Declares how the server list is fetched, either blocking with KSException on failure or
 * asynchronously.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.services;

import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;

import java.util.List;
import java.util.concurrent.Future;

public interface VPNUServersManager {
    List<VPNUServer> getServers() throws KSException;

    /**
     * The callback may be null; the returned Future then still yields the same list.
     */
    Future<List<VPNUServer>> getServersAsync(@Nullable ResultCallback<List<VPNUServer>> resultCallback);
}
