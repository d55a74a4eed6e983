/*
 * Fetches the VPN server list by sending a "vpnservers" API request. Each element of the
 * response's "servers" array is parsed into a VPNUServer, keeping the server's order. Unlike the
 * censorship requests, this request is sent without calling setUseSession(true). The async variant
 * runs getServers on this instance's single worker thread and returns the Future from that
 * submission.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.impl;

import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.TransportResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.CallbackExecutor;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.services.VPNUServersManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServersManagerImpl implements VPNUServersManager {

    private static final String TAG = ServersManagerImpl.class.getSimpleName();


    private KSTransport transport;
    private final KSRequestBuilder requestBuilder;
    private CallbackExecutor executor;

    /**
     * Each instance owns one single-thread executor, so async fetches queued on it run one after
     * another.
     */
    public ServersManagerImpl(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        this.executor = new CallbackExecutor(executorService);
    }

    @Override
    public List<VPNUServer> getServers() throws KSException {

        KSRequest request = requestBuilder.buildAPIRequest("vpnservers");
        KSResponse response = transport.sendRequest(request);

        try {

            JSONObject json = new JSONObject(response.getResponseMessage());

            JSONArray serversArrayJson = json.getJSONArray("servers");
            Logger.debug(TAG, "serversArrayJson " + serversArrayJson.toString());

            List<VPNUServer> result = new ArrayList<>();
            for (int i = 0; i < serversArrayJson.length(); i+=1) {
                VPNUServer server = new VPNUServer(serversArrayJson.getJSONObject(i));
                Logger.info(TAG, "server: " + server);
                result.add(server);
            }

            return result;

        } catch (JSONException e) {
            Logger.error(TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new TransportResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
        }
    }

    @Override
    public Future<List<VPNUServer>> getServersAsync(@Nullable ResultCallback<List<VPNUServer>> callback) {

        return executor.submit(new Callable<List<VPNUServer>>() {
            @Override
            public List<VPNUServer> call() throws Exception {
                return ServersManagerImpl.this.getServers();
            }
        }, callback);

    }
}
