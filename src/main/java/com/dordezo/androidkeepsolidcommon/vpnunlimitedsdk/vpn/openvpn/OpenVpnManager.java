/*
 * Declares how an OpenVPN connection is driven: attach status and thread listeners, start with a
 * service and a configuration, stop, and push or read the current status.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;

public interface OpenVpnManager {
	
	void setStatusChangedListener(OpenVpnStatusChangedListener statusListener);
	void setThreadListener(OpenVpnThreadListener threadListener);

	void start(final OpenVpnService openVpnService, final OpenVpnConfiguration vpnConfiguration) throws KSException;
	void stop();
	void updateStatus(final OpenVpnStatus status);

	OpenVpnStatus getStatus();
}
