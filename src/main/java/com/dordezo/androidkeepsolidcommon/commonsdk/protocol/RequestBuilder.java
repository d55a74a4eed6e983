/*
 * Maps each kind of call to a request object. Action-based builders make a VpnRequest for a fixed
 * endpoint type, URL-based ones make a custom-endpoint VpnRequest, and image builders make a
 * UrlImageRequest. The constructor and setters write static fields of VpnRequest, so the ID,
 * secret and version are shared by every request whichever builder made it, and the last call
 * wins. Device parameters and signature headers are not added here; VpnRequest adds them when it
 * builds parameters and headers.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;

import java.util.HashMap;

public class RequestBuilder implements KSRequestBuilder {
    /**
     * setApplicationID splits a dotted ID: "x.y.12" becomes ID "12" and service prefix "x.y",
     * which is then sent as the service name. An all-digit ID is kept whole, and the prefix stays
     * as it was.
     */
    public RequestBuilder(String applicationID, String appSecret, String appVersion) {
        setApplicationID(applicationID);
        setApplicationSecret(appSecret);
        setAppVersion(appVersion);
    }

    @Override
    public KSRequest buildAPIRequest(String action) {
        // Action requests start with useSession on and an "action" parameter. When sent, they also
        // get device and app parameters and HMAC headers, and their method is set to PUT.
        return new VpnRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeServiceAPI, action);
    }

    @Override
    public KSRequest buildAPIRequest(String action, HashMap<String, String> parameters) {
        return new VpnRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeServiceAPI, action, parameters);
    }

    @Override
    public KSRequest buildAuthRequest(String action) {
        return new VpnRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeDordeZoAuth, action);
    }

    @Override
    public KSRequest buildAuthRequest(String action, HashMap<String, String> parameters) {
        return new VpnRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeDordeZoAuth, action, parameters);
    }

    @Override
    public KSRequest buildBvpnCustomRequest(String action) {
        return new VpnRequest(KSRequest.VPNURequestEndpointType.BVPNURequestEndpointTypeAPI, action);
    }

    @Override
    public KSRequest buildCustomRequest(String url) {
        // Custom URL requests run without a session, get no signature and send only the headers
        // they were given; with no method set, resolveMethod falls back to PUT.
        return new VpnRequest(url);
    }

    @Override
    public KSRequest buildCustomRequest(String url, HashMap<String, String> parameters) {
        return new VpnRequest(url, parameters);
    }

    @Override
    public KSRequest buildCustomRequest(String url, HashMap<String, String> parameters, KSRequest.METHOD method) {
        return new VpnRequest(url, parameters, method);
    }

    @Override
    public KSRequest buildCustomRequest(String url, HashMap<String, String> parameters, HashMap<String, String> headers, KSRequest.METHOD method) {
        return new VpnRequest(url, parameters, headers, method);
    }

    @Override
    public KSRequest buildDNSAPIRequest(String action) {
        // DNS requests are still signed, but getCommonParameters skips the device and app fields
        // for this endpoint type, so only the caller's parameters are signed and sent.
        return new VpnRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeDNSAPI, action);
    }

    @Override
    public KSRequest buildDNSAPIRequest(String action, HashMap<String, String> parameters) {
        return new VpnRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeDNSAPI, action, parameters);
    }

    @Override
    public KSImageRequest buildImageRequest(String url) {
        // Without bounds, both maximums are 0.
        return new UrlImageRequest(url);
    }

    @Override
    public KSImageRequest buildImageRequest(String url, int maxWidth, int maxHeight) {
        return new UrlImageRequest(url, maxWidth, maxHeight);
    }

    @Override
    public KSRequest buildDordeZoAPIRequest(String action) {
        return new VpnRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeDordeZoAPI, action);
    }

    @Override
    public KSRequest buildDordeZoAPIRequest(String action, HashMap<String, String> parameters) {
        return new VpnRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeDordeZoAPI, action, parameters);
    }

    @Override
    public void setApplicationID(String applicationID) {
        VpnRequest.setApplicationID(applicationID);
    }

    @Override
    public void setApplicationSecret(String applicationSecret) {
        VpnRequest.setApplicationSecret(applicationSecret);
    }

    public void setAppVersion(String appVersion) {
        VpnRequest.setAppVersion(appVersion);
    }
}
