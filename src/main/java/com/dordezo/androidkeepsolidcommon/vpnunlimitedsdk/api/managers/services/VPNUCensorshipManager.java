/*
 * Declares a censorship-test service: one operation runs the test and yields per-URL host results,
 * the other reports those results to a server along with the tested URLs, the VPN state and both
 * addresses. Each operation has a blocking form that throws KSException and a form that delivers
 * its result through a ResultCallback.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.services;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.UrlHostResult;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;

import java.util.List;

public interface VPNUCensorshipManager {
    List<UrlHostResult> sendCensorshipTestRequest() throws KSException;

    void sendCensorshipTestRequestAsync(ResultCallback<List<UrlHostResult>> resultCallback);

    boolean sendCensorshipResultsToServer(List<String> censorshipUrls, boolean vpnStatus, String ip, String vpnIp, List<UrlHostResult> urlHostResults) throws KSException;

    void sendCensorshipResultsToServerAsync(List<String> censorshipUrls, boolean vpnStatus, String ip, String vpnIp, List<UrlHostResult> urlHostResults, ResultCallback<Boolean> resultCallback);
}
