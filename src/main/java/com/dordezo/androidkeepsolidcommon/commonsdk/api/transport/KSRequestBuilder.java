/*
 * Makes KSRequest objects for different endpoint families. Auth, API, DNS and DordeZo requests
 * take an action name, usually one of the constants below. Custom requests instead take a full URL
 * and may add headers and a METHOD. Optional parameter maps are passed as HashMap instances.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import java.util.HashMap;

public interface KSRequestBuilder {

    /**
     * Action names are the strings sent to the server, so changing one changes which server
     * operation is requested.
     */
    String ACTION_REGISTER = "register";
    String ACTION_AUTHORIZE = "login";
    String ACTION_TEAMS = "bvpn_get_teams_with_servers";
    String ACTION_ACCOUNT_INFO = "userinfo";
    String ACTION_ACCOUNT_STATUS = "accountstatus";
    String ACTION_USER_DEVICES_LIST = "userdevicelist";
    String ACTION_VPN_DEVICES_LIST = "vpn_devices_list";
    String ACTION_SESSION_HISTORY_BY_DEVICE = "vpn_session_history_by_device";
    String ACTION_VALIDATE_PURCHASE = "apppurchase";
    String ACTION_SIGN_OUT = "logout";
    String ACTION_RESEND_CONFIRMATION_EMAIL = "confirmaccountmailsend";
    String ACTION_RECOVER_PASSWORD = "recoveryaccountpasswordmailsend";
    String ACTION_CHANGE_USER = "changeuserflname";

    /**
     * The application ID and secret are set on the builder, not on each request, so they must be
     * set before requests are built from it.
     */
    void setApplicationID(String applicationID);
    void setApplicationSecret(String applicationSecret);
    KSRequest buildAuthRequest(String action);
    KSRequest buildAuthRequest(String action, HashMap<String,String> parameters);
    KSRequest buildAPIRequest(String action);
    KSRequest buildAPIRequest(String action, HashMap<String,String> parameters);
    KSRequest buildBvpnCustomRequest(String action);
    KSRequest buildDNSAPIRequest(String action);
    KSRequest buildDNSAPIRequest(String action, HashMap<String,String> parameters);
    KSRequest buildDordeZoAPIRequest(String action);
    KSRequest buildDordeZoAPIRequest(String action, HashMap<String,String> parameters);
    /**
     * Takes a complete URL rather than an action name; the overloads differ only in adding
     * parameters, headers and an HTTP method.
     */
    KSRequest buildCustomRequest(String fullUrl);
    KSRequest buildCustomRequest(String fullUrl, HashMap<String,String> parameters);
    KSRequest buildCustomRequest(String fullUrl, HashMap<String, String> params, HashMap<String, String> headers, KSRequest.METHOD method);
    KSRequest buildCustomRequest(String fullUrl, HashMap<String, String> params, KSRequest.METHOD method);
    /**
     * Image requests take a URL and an optional target width and height, and are sent through
     * KSTransport.sendImageRequest.
     */
    KSImageRequest buildImageRequest(String url, int width, int height);
    KSImageRequest buildImageRequest(String url);
}
