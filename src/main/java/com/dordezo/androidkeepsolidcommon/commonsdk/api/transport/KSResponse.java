/*
 * Holds a numeric result code and message for a request, and lists the known codes.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

public interface KSResponse {

    /**
     * The codes fall into groups. 200 means success. The 3xx and 5xx values are server-reported
     * errors, and -1 is an unknown failure. 1000–3001 are client-side request errors, and
     * 4000–4007 are service states. KSDefaultLocalizedResponseProvider has text for only some of
     * these and gives the rest a generic message.
     */
    int KS_RESULT_CODE_SUCCESS = 200,
    KS_GENERAL_SERVER_ERROR = 500,
    KS_INVALID_REQUEST = 501,
    KS_INVALID_PARAMS = 502,
    KS_ERROR_SESSION_SOURED = 503,
    KS_INVALID_USERNAME_SERV = 504,
    KS_INVALID_DB_CONNECTION_SERV = 505,
    KS_ENCRYPTYON_FAILURE_SERV = 305,
    KS_INVALID_URL_SERV = 306,
    KS_INVALID_PURCHASE_SERV = 343,
    KS_ALREADY_CONFIRMED_SERV = 301,
    KS_LOGIN_ATTEMPTS_EXCEEDED_SERV = 303,
    KS_TOO_MUCH_REGS = 308,
    KS_TOO_MUCH_MAIL = 361,
    KS_TOO_MANY_DEVICES = 309,
    KS_USER_ALREADY_EXIST = 310,
    KS_NEED_CONFIRM_EMAIL = 311,
    KS_ACCOUNT_CANT_BE_USED = 323,
    KS_USER_BANNED = 313,
    KS_USER_DELETED = 314,
    KS_PROFILE_IS_INCORRECT = 327,
    KS_ERROR_UNKNOWN = -1,
    KS_PROXY_AUTHENTICATION_REQUIRED_CODE = 407,
    //VPNURequestInternalError
    KS_ERROR_UNEXPECTED_SERVER_RESPONSE = 1000,
    KS_ERROR_NOT_SUPPORTED = 1500,
    KS_ERROR_INVALID_CREDENTIALS = 302,
    KS_ERROR_SERVER_ITEM_REGION_EMPTY = 2003,
    KS_ERROR_SESSION_DEATH_CANT_RECOVER = 2500,
    KS_ERROR_NOT_LOGGED_IN = 3001,
    KS_SERVICE_OPERATION_SUCCESSFUL = 4000,
    VPNU_SERVICE_NOT_CONFIGURED = 4001,
    VPNU_SERVICE_CAN_NOT_OBTAIN_PERMISSION = 4002,
    VPNU_SERVICE_CAN_NOT_START_VPN = 4003,
    VPNU_SERVICE_TUN_ERROR = 4004,
    VPNU_SERVICE_PROXY_AUTH_ERROR = 4005,
    VPNU_SERVICE_CONFIGURATION_ALREADY_STARTED = 4006,
    VPNU_SERVICE_EXECUTABLE_LINK_ERROR = 4007;

    int getResponseCode();
    void setResponseCode(int responseCode);
    boolean isResultSuccessful();
    String getResponseMessage();
    void setResponseMessage(String responeMessage);
}
