/*
 * Declares the control surface for a VPN connection: status listener registration, configuring a
 * server with a protocol configuration, starting, stopping and querying the tunnel, and hooks for
 * logout, finish, log directory and reconnect mode. Operations that can fail signal it with
 * KSException.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn;

import android.support.annotation.NonNull;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.VpnBroadcastActions;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatusChangedListener;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VPNUService;

public interface VPNUConfigurator {
  /**
   * Aliases the service's content broadcast action, so the notification click and the service use
   * the same string.
   */
  String ON_NOTIFICATION_CLICK_ACTION = VPNUService.CONTENT_BROADCAST_ACTION;
  String STATUS_KEY = "STATUS_KEY";
  /**
   * Resolved from the VpnBroadcastActions singleton when this interface is initialized, so it
   * holds that instance's value at that moment rather than being a fixed literal.
   */
  String STATUS_NOTIFICATION_ACTION = VpnBroadcastActions.getInstance().statusNotificationAction;

  void addOnStatusChangedListener(OpenVpnStatusChangedListener statusListener);

  void clearLastConfiguration();

  VPNUServer getLastConfiguredServer();

  OpenVpnStatus getVpnStatus() throws KSException;

  void onFinish();

  void onLogout();

  void prepare() throws KSException;

  void removeOnStatusChangedListener(OpenVpnStatusChangedListener statusListener);

  void setLogDirectory(String logDirectory);

  void setVpnReconnectMode(int reconnectMode);

  void setup(@NonNull VPNUServer server, VPNUProtoConfig protoConfig)
      throws KSException;

  /**
   * Same contract as the two-argument setup; with useCache false the configuration is loaded anew.
   */
  void setup(@NonNull VPNUServer server,
             VPNUProtoConfig protoConfig,
             boolean useCache) throws KSException;

  void startVpn() throws KSException;

  void stopVpn() throws KSException;
}
