package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.DeviceInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.jni.VPNUUtils;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnRequest implements KSRequest {
    // Define API default constants
    private static String servicePrefix = "com.dordezo.vpn-sdk.";
    private static String applicationId = "";
    private static String applicationSecret = "";
    private static String appVersion = "";
    private static String applicationIdHeader = "X-DordeZo-ApplicationId";
    private static String authorizationHeader = "X-DordeZo-Authorization";
    private static String contentTypeHeader = "Content-Type";
    // Request type
    protected boolean useSession;
    protected VPNURequestEndpointType endpointType;
    protected String action;
    protected KSRequest.METHOD method;
    protected String tag;
    // Request parameters and headers
    protected HashMap<String, String> parameters;
    protected HashMap<String, String> headers;
    protected String customUrl;
    // Set on the one retry after a 503, so that its own 503 is not retried again
    protected boolean retried;

    /**
     * Create empty request with endpoint type
     *
     * @param endpointType Type Endpoint for request end url
     */
    public VpnRequest(VPNURequestEndpointType endpointType) {
        this.endpointType = endpointType;
        this.parameters = new HashMap<>();
        this.headers = new HashMap<>();
    }

    /**
     * Create request with endpoint type and action for request without parameters
     *
     * @param endpointType Endpoint for request end url
     * @param action       Action the name of request
     */
    public VpnRequest(VPNURequestEndpointType endpointType, String action) {
        this(endpointType);

        this.action = action;
        this.useSession = true;
        this.tag = action;

        // set action parameter for request
        this.putParameterObject("action", action);
    }

    /**
     * Create request with endpoint type, action, tag and parameters
     *
     * @param endpointType Endpoint for request end url
     * @param action       Action the name of request
     * @param tag          Tag of request
     * @param parameters   HashMap with parameters
     */
    private VpnRequest(VPNURequestEndpointType endpointType, String action, String tag, HashMap<String, String> parameters) {
        this(endpointType, action, parameters);
        this.tag = tag;
    }


    /**
     * Create request with endpoint type and action for request with parameters
     *
     * @param endpointType Endpoint for request end url
     * @param action       Action the name of request
     * @param parameters   HashMap with parameters
     */
    public VpnRequest(VPNURequestEndpointType endpointType, String action, HashMap<String, String> parameters) {
        this(endpointType, action);

        // set parameters for request
        this.parameters.putAll(parameters);
    }

    /**
     * Create request with absolute url
     *
     * @param customUrl Absolute url for request
     */
    public VpnRequest(String customUrl) {
        this(VPNURequestEndpointType.VPNURequestEndpointTypeCustom);

        this.customUrl = customUrl;
        this.useSession = false;
        tag = customUrl;
    }

    /**
     * Create request with absolute url and parameters set
     *
     * @param customUrl  Absolute url for request
     * @param parameters Parameters set for request
     */
    public VpnRequest(String customUrl, HashMap<String, String> parameters) {
        this(customUrl);

        // set parameter
        this.parameters.putAll(parameters);
    }

    /**
     * Create request with absolute url and parameters set
     *
     * @param customUrl  Absolute url for request
     * @param parameters Parameters set for request
     * @param method     request method
     */
    public VpnRequest(String customUrl, HashMap<String, String> parameters, METHOD method) {
        this(customUrl);

        // set parameter
        this.parameters.putAll(parameters);
        // set method
        this.method = method;
    }

    /**
     * Create request with absolute url and parameters set
     *
     * @param customUrl  Absolute url for request
     * @param parameters Parameters set for request
     * @param headers    headers set for request
     * @param method     request method
     */
    public VpnRequest(String customUrl, HashMap<String, String> parameters, HashMap<String, String> headers, METHOD method) {
        this(customUrl);

        // set parameter
        this.parameters.putAll(parameters);
        // set method
        this.method = method;
        // set headers
        this.headers.putAll(headers);
    }

    /**
     * Static methods for set default API access information
     */
    public static void setApplicationID(String applicationID) {

        if (!TextUtils.isDigitsOnly(applicationID)) {
            String[] components = applicationID.split("\\.");
            VpnRequest.applicationId = components[components.length - 1];

            StringBuffer prefix = new StringBuffer();

            for (int i = 0; i < components.length - 1; i++) {
                prefix.append((i == 0 ? components[i] : ("." + components[i])));
            }

            VpnRequest.servicePrefix = prefix.toString();
        } else {
            VpnRequest.applicationId = applicationID;
        }
    }

    public static void setApplicationSecret(String applicationSecret) {
        VpnRequest.applicationSecret = applicationSecret;
    }

    public static void setAppVersion(String appVersion) {
        VpnRequest.appVersion = appVersion;
    }

    /**
     * Method compute true signature for vpn request
     *
     * @return string with computed hmac value
     */
    private String computeHmacSignature() {
        JSONObject jsonObject = new JSONObject();

        HashMap<String, String> parameters = this.getCommonParameters();

        for (String key : parameters.keySet()) {

            try {
                jsonObject.put(key, parameters.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return VPNUUtils.getHMACSHA1String(jsonObject.toString(), applicationSecret);
    }

    private String buildServiceName() {
        String result;

        if (servicePrefix.equals("com.dordezo.vpn-sdk.")) {
            result = String.format("%s%s", servicePrefix, applicationId);
        } else {
            result = servicePrefix;
        }

        return result;
    }

    /**
     * Method for resolve and compute default parameters for request based on request type
     *
     * @return - hashmap with parameters
     */
    HashMap<String, String> getCommonParameters() {

        HashMap<String, String> commonParameter = new HashMap<String, String>();
        // check type of request
        boolean isBaseParameters = endpointType != VPNURequestEndpointType.VPNURequestEndpointTypeCustom &&
                endpointType != KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeDNSAPI;

        if (isBaseParameters) {
            commonParameter.put("device", DeviceInfo.getDeviceModel());

            commonParameter.put("deviceid", DeviceInfo.getAndroidId());

            commonParameter.put("platform", DeviceInfo.getPlatform());
            commonParameter.put("platformversion", DeviceInfo.getOsVersion());
            commonParameter.put("appversion", VpnRequest.appVersion);
            commonParameter.put("sdkversion", "1.0");
            commonParameter.put("service", buildServiceName());
            commonParameter.put("locale", Locale.getDefault().getLanguage());
            commonParameter.put("time_zone", DeviceInfo.getTimezoneOffset());
        }

        commonParameter.putAll(parameters);

        return commonParameter;
    }

    HashMap<String, String> getHeaders() {
        HashMap<String, String> result = new HashMap<String, String>();
        boolean isBaseRequest = endpointType != VPNURequestEndpointType.VPNURequestEndpointTypeCustom;

        if (isBaseRequest) {
            String signature = this.computeHmacSignature();

            result.put(VpnRequest.applicationIdHeader, VpnRequest.applicationId);
            result.put(VpnRequest.authorizationHeader, signature);

            method = METHOD.PUT;
        } else {
            result.putAll(this.headers);
        }

        return result;
    }

    KSRequest.METHOD resolveMethod() {

        if (method == null) {
            method = KSRequest.METHOD.PUT;
        }

        return method;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    KSRequest.VPNURequestEndpointType getEndpointType() {
        return this.endpointType;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public VpnRequest copy() throws CloneNotSupportedException {
        VpnRequest result;

        if (endpointType != VPNURequestEndpointType.VPNURequestEndpointTypeCustom) {
            result = new VpnRequest(endpointType, action, tag, (HashMap) parameters.clone());
        } else {
            result = new VpnRequest(customUrl, (HashMap) parameters.clone(), headers, method);
        }

        result.setUseSession(useSession);
        result.setMethod(method);
        result.retried = retried;
        return result;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public KSRequest.METHOD getMethod() {
        return method;
    }

    @Override
    public String getParameterObject(String key) {
        return parameters.get(key);
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public boolean isUseSession() {
        return useSession;
    }

    @Override
    public boolean isValidRequest() {
        return endpointType == KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeCustom ||
                (!TextUtils.isEmpty(action) && endpointType != null);
    }

    @Override
    public void putParameterObject(String key, String value) {
        parameters.put(key, value);
    }

    @Override
    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public void setMethod(KSRequest.METHOD method) {
        this.method = method;
    }

    @Override
    public void setUseSession(boolean value) {
        useSession = value;
    }
}
