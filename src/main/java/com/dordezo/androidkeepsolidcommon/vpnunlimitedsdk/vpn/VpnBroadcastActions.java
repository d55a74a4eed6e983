package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn;

/**
 * Process-wide singleton holding the broadcast action names the VPN service, the state controller
 * and the configurator send and listen for. The manifest declares the state controller's actions
 * with these exact strings.
 */
public class VpnBroadcastActions {

    private static final String ACTION_PREFIX = "com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.";

    private static VpnBroadcastActions instance;

    /**
     * OpenVPN status report from the service to VPNUStateController.
     */
    public final String openVpnStateAction = ACTION_PREFIX + "OPEN_VPN_STATE_BROADCAST_ACTION";
    public final String enableVpnConnectionAction = ACTION_PREFIX + "ENABLE_VPN_CONNECTION_BROADCAST_ACTION";
    public final String disableVpnConnectionAction = ACTION_PREFIX + "DISABLE_VPN_CONNECTION_BROADCAST_ACTION";
    public final String checkServiceConnectionAction = ACTION_PREFIX + "CHECK_SERVICE_CONNECTION_BROADCAST_ACTION";

    /**
     * Sent when the user taps the service's notification.
     */
    public final String contentBroadcastAction = ACTION_PREFIX + "CONTENT_BROADCAST_ACTION";
    public final String startServiceBroadcastAction = ACTION_PREFIX + "START_SERVICE_BROADCAST_ACTION";
    public final String stopServiceBroadcastAction = ACTION_PREFIX + "STOP_SERVICE_BROADCAST_ACTION";
    public final String toggleVpnBroadcastAction = ACTION_PREFIX + "TOGGLE_VPN_BROADCAST_ACTION";
    public final String cancelServiceBroadcastAction = ACTION_PREFIX + "CANCEL_SERVICE_BROADCAST_ACTION";

    /**
     * Changed status codes relayed by VPNUStateController to the configurator.
     */
    public final String statusNotificationAction = ACTION_PREFIX + "STATUS_NOTIFICATION_ACTION";

    private VpnBroadcastActions() {
    }

    public static synchronized VpnBroadcastActions getInstance() {
        if (instance == null) {
            instance = new VpnBroadcastActions();
        }
        return instance;
    }
}
