/*
 * Describes a request that holds a named action, string parameters, an HTTP method and a flag for
 * whether the session is used, together with the endpoint families a request may target.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

public interface KSRequest {

    enum VPNURequestEndpointType {
        VPNURequestEndpointTypeDordeZoAuth,
        VPNURequestEndpointTypeServiceAPI,
        VPNURequestEndpointTypeDordeZoAPI,
        VPNURequestEndpointTypeDNSAPI,
        BVPNURequestEndpointTypeAPI,
        VPNURequestEndpointTypeCustom,
    }

    /**
     * Each HTTP verb carries a fixed integer, from GET as 0 to DELETE as 3, which value() returns.
     */
    enum METHOD {
        GET(0), POST(1), PUT(2), DELETE(3);
        private final int value;
        METHOD(int value) {
            this.value = value;
        }
        public int value() {
            return value;
        }
    }

    String getTag();

    String getParameterObject(String key);

    void setAction(String action);

    String getAction();

    void setUseSession(boolean useSession);

    boolean isUseSession();

    boolean isValidRequest();

    void putParameterObject(String key, String value);

    void setMethod(METHOD method);

    METHOD getMethod();
}
