/*
 * Wraps one integer connection state code and maps it to a progress percentage, an
 * intermediate-state test and a display label. Codes run from 0 to 11; any other value is shown as
 * Unknown with progress 0.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

public class OpenVpnStatus {

    /**
     * Not range-checked: the constructor and setStatusCode accept any int.
     */
    private int statusCode;

    /**
     * Matches the progress reported for connected, the only code that reaches it.
     */
    public static final int MAX_PROGRESS = 100;
    public static final int STATE_CODE_UNKNOWN = 0;
    public static final int STATE_CODE_DISABLED = 1;
    public static final int STATE_CODE_CONNECTING = 2;
    public static final int STATE_CODE_AUTHORIZATION = 3;
    public static final int STATE_CODE_READ_CONFIGURATION = 4;
    public static final int STATE_CODE_ASSIGN_IP = 5;
    public static final int STATE_CODE_CONFIGURE_ROUTES = 6;
    public static final int STATE_CODE_CONNECTED = 7;
    public static final int STATE_CODE_TUN_ERROR = 8;
    public static final int STATE_CODE_PROXY_AUTH_FAILED = 9;
    public static final int STATE_CODE_EXECUTABLES_NOT_LINKED = 10;
    public static final int STATE_CODE_WAITING_FOR_NETWORK = 11;

    public OpenVpnStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Progress rises by stage: connecting 20, authorization 40, read configuration 60, assign ip
     * 70, configure routes 80, connected 100. Disabled, waiting for network and unknown give 0,
     * and so do the three error codes, through default.
     */
    public int getConnectionProgress() {
        int progress;
        switch (statusCode) {
            case STATE_CODE_DISABLED:
                progress = 0;
                break;
            case STATE_CODE_CONNECTING:
                progress = 20;
                break;
            case STATE_CODE_AUTHORIZATION:
                progress = 40;
                break;
            case STATE_CODE_READ_CONFIGURATION:
                progress = 60;
                break;
            case STATE_CODE_ASSIGN_IP:
                progress = 70;
                break;
            case STATE_CODE_CONFIGURE_ROUTES:
                progress = 80;
                break;
            case STATE_CODE_CONNECTED:
                progress = 100;
                break;
            case STATE_CODE_WAITING_FOR_NETWORK:
                progress = 0;
                break;
            case STATE_CODE_UNKNOWN:
            default:
                progress = 0;
                break;
        }
        return progress;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * True for every code except connected, disabled and unknown, so waiting for network, the
     * error codes and unlisted values all count as intermediate.
     */
    public boolean isIntermediateState() {
        return statusCode != STATE_CODE_CONNECTED
                && statusCode != STATE_CODE_DISABLED
                && statusCode != STATE_CODE_UNKNOWN;
    }

    /**
     * Changes the object in place, so every holder of the same instance sees the new code.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        String statusString;
        switch (statusCode) {
            case STATE_CODE_DISABLED:
                statusString = "Disabled";
                break;
            case STATE_CODE_UNKNOWN:
                statusString = "Unknown";
                break;
            case STATE_CODE_CONNECTING:
                statusString = "Connecting";
                break;
            case STATE_CODE_AUTHORIZATION:
                statusString = "Authorization";
                break;
            case STATE_CODE_READ_CONFIGURATION:
                statusString = "Read configuration";
                break;
            case STATE_CODE_ASSIGN_IP:
                statusString = "Assign ip";
                break;
            case STATE_CODE_CONFIGURE_ROUTES:
                statusString = "Configure routes";
                break;
            case STATE_CODE_CONNECTED:
                statusString = "Connected";
                break;
            case STATE_CODE_WAITING_FOR_NETWORK:
                statusString = "Waiting for network";
                break;
            case STATE_CODE_TUN_ERROR:
                statusString = "TUN Error";
                break;
            case STATE_CODE_PROXY_AUTH_FAILED:
                statusString = "Proxy authorization failed";
                break;
            case STATE_CODE_EXECUTABLES_NOT_LINKED:
                statusString = "Executables were not linked";
                break;
            // Unlisted codes read Unknown, the same as code 0.
            default:
                statusString = "Unknown";
                break;
        }

        return statusString;
    }
}
