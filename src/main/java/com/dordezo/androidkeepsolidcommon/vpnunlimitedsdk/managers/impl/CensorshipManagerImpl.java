/*
 * Runs censorship checks against the backend. sendCensorshipTestRequest fetches test URLs with a
 * session-bound request, turns them into a map from URL to expected substring, and passes that map
 * to UrlRotator.getAvailableHosts. The caller then hands the resulting UrlHostResult list to
 * sendCensorshipResultsToServer. That method posts the results, runs a UrlRotator internet check,
 * uploads the rotator state and returns the server's "available" flag. Each async variant wraps
 * its blocking counterpart on this instance's own single-thread executor, so queued calls run one
 * at a time in the order they are submitted.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.impl;

import android.support.annotation.NonNull;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.UrlHostResult;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.TransportResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.CallbackExecutor;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni.UrlRotator;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.services.VPNUCensorshipManager;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CensorshipManagerImpl implements VPNUCensorshipManager {
    private static final String TAG = "CensorshipManagerImpl";


    private KSTransport transport;
    private final KSRequestBuilder requestBuilder;
    private CallbackExecutor executor;

    /**
     * The request builder is taken from the transport once. Each instance creates its own worker
     * thread.
     */
    public CensorshipManagerImpl(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        this.executor = new CallbackExecutor(executorService);
    }

    /**
     * Sends the "urlState" array found under "CHECK_INTERNET" in the rotator state JSON, together
     * with the IP fields and the VPN flag, as a session request.
     */
    private KSResponse sendUrlRotatorResults(String urlRotatorState, boolean vpnStatus, String ip, String vpnIp) throws KSException {

        HashMap<String, String> params = new HashMap<>();

        // A null or empty ip is sent as an empty string, so the "ip" parameter is always present.
        // "vpn_ip" is handled the same way below.
        if (ip != null && !ip.equals("")) {
            params.put("ip", ip);
        }else {
            params.put("ip", "");
        }

        if (vpnIp != null && !vpnIp.equals("")) {
            params.put("vpn_ip", vpnIp);
        }else {
            params.put("vpn_ip", "");
        }

        // The boolean is encoded as "1" or "0".
        params.put("vpn_status", String.valueOf(vpnStatus ? 1 : 0));
        // If the state JSON cannot be parsed or lacks either key, the exception is only logged and
        // this empty array is sent as "[]".
        JSONArray urlState = new JSONArray();

        JSONObject object;
        try {
            object = new JSONObject(urlRotatorState);
            object = object.getJSONObject("CHECK_INTERNET");
            urlState = object.getJSONArray("urlState");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("urlrotator_data", urlState.toString());

        KSRequest request = requestBuilder.buildAPIRequest("save_urlrotator_results", params);
        request.setUseSession(true);


        return transport.sendRequest(request);
    }
    /**
     * Builds the "save_censorship_results" request. The host results are serialized into
     * "censorship_data", and the IP and VPN fields use the same empty-string defaults as the
     * rotator upload.
     */
    private KSResponse sendCensorshipResults(List<String> censorshipUrls, boolean vpnStatus, String ip, String vpnIp, List<UrlHostResult> urlHostResults) throws KSException {
        Logger.debug(TAG, "sendCensorshipResults");
        HashMap<String, String> params = new HashMap<>();

        params.put("censorship_data", toCensorshipJson(urlHostResults));

        if (ip != null && !ip.equals("")) {
            params.put("ip", ip);
        }else {
            params.put("ip", "");
        }

        if (vpnIp != null && !vpnIp.equals("")) {
            params.put("vpn_ip", vpnIp);
        }else {
            params.put("vpn_ip", "");
        }

        params.put("vpn_status", String.valueOf(vpnStatus ? 1 : 0));

        KSRequest request = requestBuilder.buildAPIRequest("save_censorship_results", params);
        request.setUseSession(true);


        return transport.sendRequest(request);
    }

    /**
     * Converts each result through toHashMap into one JSON object, in list order. An empty list
     * produces "[]".
     */
    private String toCensorshipJson(List<UrlHostResult> urlHostResults) {
        Logger.debug(TAG, "sendCensorshipResults");
        JSONArray jsonArray = new JSONArray();
        for (UrlHostResult urlHostResult: urlHostResults) {
            JSONObject jsonObject = new JSONObject(urlHostResult.toHashMap());
            jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }

    @NonNull
    private HashMap<String, String> parseCensorshipUrls(KSResponse resp) throws KSException {
        HashMap<String, String> parsedUrls = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(resp.getResponseMessage());
            JSONArray censorshipUrlsJson = jsonObject.getJSONArray("censorship_urls");

            for (int idx = 0; idx < censorshipUrlsJson.length(); ++idx) {
                JSONObject urlJson = censorshipUrlsJson.getJSONObject(idx);
                String url = "";

                boolean ssl = urlJson.has("ssl_required") && urlJson.getBoolean("ssl_required");

                if (ssl)
                    url += "https://";
                else
                    url += "http://";

                url += urlJson.has("url") ? urlJson.getString("url") : "";
                String substring = urlJson.has("substring_text") ? urlJson.getString("substring_text") : "";

                // Entries are keyed by the full URL, so a later entry with the same URL and scheme
                // overwrites an earlier one. An entry without "url" is keyed by the bare scheme.
                parsedUrls.put(url, substring);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw new KSException(new TransportResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
        }
        return parsedUrls;
    }

    @Override
    public boolean sendCensorshipResultsToServer(List<String> censorshipUrls, boolean vpnStatus, String ip, String vpnIp, List<UrlHostResult> urlHostResults) throws KSException {
        Logger.debug(TAG, "sendCensorshipResultsToServer");

        KSResponse resp = sendCensorshipResults(censorshipUrls, vpnStatus, ip, vpnIp, urlHostResults);

        // The check runs before getState, so the uploaded state is read after this check.
        UrlRotator.checkInternet();
        sendUrlRotatorResults(UrlRotator.getState(), vpnStatus, ip, vpnIp);


        // true only when the server reports "available"
        boolean available = false;
        if (resp != null) {
            try {
                // A body that is not JSON is only logged, and the method then returns false.
                JSONObject jsonObject = new JSONObject(resp.getResponseMessage());

                available = jsonObject.has("available") && jsonObject.getBoolean("available");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return available;
    }

    @Override
    public void sendCensorshipResultsToServerAsync(final List<String> censorshipUrls, final boolean vpnStatus, final String ip, final String vpnIp, final List<UrlHostResult> urlHostResults, ResultCallback<Boolean> callback) {
        executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return sendCensorshipResultsToServer(censorshipUrls, vpnStatus, ip, vpnIp, urlHostResults);
            }
        }, callback);
    }

    @Override
    public List<UrlHostResult> sendCensorshipTestRequest() throws KSException {
        KSRequest request = requestBuilder.buildAPIRequest("get_censorship_urls");
        request.setUseSession(true);
        KSResponse resp = transport.sendRequest(request);
        // The full response body is written to the debug log.
        Logger.debug(TAG, "resp" + resp.getResponseMessage());

        HashMap<String, String> parsedUrls = parseCensorshipUrls(resp);


        return UrlRotator.getAvailableHosts(parsedUrls);
    }

    @Override
    public void sendCensorshipTestRequestAsync(ResultCallback<List<UrlHostResult>> callback) {
        executor.submit(new Callable<List<UrlHostResult>>() {
            @Override
            public List<UrlHostResult> call() throws Exception {
                return sendCensorshipTestRequest();
            }
        }, callback);
    }

}
