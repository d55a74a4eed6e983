/*
 * Drives the VPN service bound through VpnServiceConnection. setup() loads an OpenVPN
 * configuration from VPNUConfigCache and saves the chosen server as JSON in preferences. It then
 * passes the configuration to the service. startVpn and stopVpn forward to the service and turn
 * non-success codes into KSException through getErrorResponse. prepare() reads the current status
 * and registers one broadcast receiver, which forwards status intents to every registered
 * listener; onFinish() unregisters it. init() must run first, since context and the cache are set
 * only there.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.configurator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.TransportResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VPNUConfigCache;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VpnServiceConnection;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatusChangedListener;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.IVpnService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VpnRemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code VpnConfiguratorImpl} is a class, encapsulating all the work with managing {@link IVpnService} interface.
 * <p>
 * Use the {@code init} to initialize instance of {@code VpnConfiguratorImpl}.
 * <p>
 * Use the {@code onLogout} to clear cache and stop vpn service during logout.
 * Use the {@code onFinish} to unbind vpn service during application finish.
 * <p>
 * Use the {@code getVpnStatus} to get status related to vpn service.
 * <p>
 * Use the {@code setVpnReconnectMode} to set service reconnect mode.
 * <p>
 * Use the {@code getLastConfiguredServer} to get last configured VPN server.
 * <p>
 * Use the {@code setLogDirectory} to set vpn daemon logging directory in dedicated folder.
 * <p>
 * Use the {@code clearLastConfiguration} to reset last vpn configuration.
 * <p>
 * Use the {@code prepare} before establishing vpn connection to read the service status and start receiving status reports.
 * <p>
 * Use the {@code setup} to configure VPN to connect with specified server, protocol and settings.
 * <p>
 * Use the {@code startVpn} to start vpn service.
 * Use the {@code stopVpn} to stop vpn service.
 * <p>
 * Use the {@code addOnStatusChangedListener} to receive service status change.
 * Use the {@code removeOnStatusChangedListener} to stop receiving service status change.
 */

public class VpnConfiguratorImpl implements VPNUConfigurator {

    private final static String LOG_TAG = "VpnConfiguratorImpl";

    private static VpnConfiguratorImpl instance;

    private Context context;
    private VPNUConfigCache configCache;

    /**
     * Plain ArrayList iterated by the receiver with a for-each loop, so a listener must not add or
     * remove listeners from inside onStatusChanged or the iterator throws
     * ConcurrentModificationException.
     */
    private List<OpenVpnStatusChangedListener> statusListeners = new ArrayList<>();
    private OpenVpnStatus vpnStatus;
    /**
     * Set while setup() is running so that a second setup call is rejected instead of interleaving
     * with the first.
     */
    private boolean configuring;
    /**
     * Keeps the receiver registered at most once and ensures unregisterReceiver is called only
     * after a registration, since Android throws IllegalArgumentException for an unregistered
     * receiver.
     */
    private boolean statusReceiverRegistered;

    private VpnConfiguratorImpl() {
    }

    /**
     * Maps a service result code to a readable message and keeps the code in the response; any
     * code not listed gets the generic internal-error text. The message is also logged as an
     * error.
     */
    @NonNull
    private KSResponse getErrorResponse(int code) {
        KSResponse response = new TransportResponse(code, null);
        String error;
        switch (code) {
            case KSResponse.VPNU_SERVICE_CAN_NOT_OBTAIN_PERMISSION:
                error = "User refused to grant permission!";
                response.setResponseMessage("User refused to grant permission!");
                break;
            case KSResponse.VPNU_SERVICE_CAN_NOT_START_VPN:
                error = "Vpn service was not started due to internal exception!";
                break;
            case KSResponse.VPNU_SERVICE_TUN_ERROR:
                error = "Can not open TUN interface! Please, restart your device!";
                break;
            case KSResponse.VPNU_SERVICE_PROXY_AUTH_ERROR:
                error = "Proxy authorization failed!";
                break;
            case KSResponse.VPNU_SERVICE_EXECUTABLE_LINK_ERROR:
                error = "Vpn service was not started due to internal exception!";
                break;
            case KSResponse.VPNU_SERVICE_NOT_CONFIGURED:
                error = "You should setup with valid configuration first!";
                break;
            default:
                error = "Internal error while processing service operation!";
        }
        Logger.error(LOG_TAG, "Unsuccessful service response " + error);
        response.setResponseMessage(error);
        return response;
    }

    /**
     * Ignores intents with a null or empty action and any action other than
     * STATUS_NOTIFICATION_ACTION.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(STATUS_NOTIFICATION_ACTION)) {
                    Logger.debug(LOG_TAG, "Open vpn status report received");
                    // A missing STATUS_KEY extra yields 0, so listeners still receive a status
                    // built from code 0.
                    int status = intent.getIntExtra(STATUS_KEY, 0);
                    OpenVpnStatus statusObject = new OpenVpnStatus(status);
                    for (OpenVpnStatusChangedListener listener : statusListeners) {
                        Logger.debug(LOG_TAG, "send report " + statusObject.toString());
                        listener.onStatusChanged(statusObject);
                    }
                }
            }

        }
    };

    /**
     * Lazily created and shared. init() must run before any other method, because context and
     * configCache stay null until then.
     */
    public static synchronized VpnConfiguratorImpl getInstance() {
        if (instance == null) {
            instance = new VpnConfiguratorImpl();
        }
        return instance;
    }

    /**
     * A JSONException is logged and swallowed, so setup() continues even when the server could not
     * be saved.
     */
    private void saveLastConnectedServer(VPNUServer server) {
        Logger.debug(LOG_TAG, "saveLastConnectedServer");
        try {
            SdkPreferences.getInstance().saveJsonPreference("LAST_SERVER_PREF", server.toJSON());
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "JSONException while saving last server!" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when nothing was saved and when the stored JSON cannot be parsed.
     */
    private VPNUServer getLastConnectedServer() {
        Logger.debug(LOG_TAG, "getLastConnectedServer");
        try {
            JSONObject serverJson = SdkPreferences.getInstance().getJsonPreference("LAST_SERVER_PREF");
            Logger.debug(LOG_TAG, "serverJson " + serverJson);
            if (serverJson != null) {
                return new VPNUServer(serverJson);
            }
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "JSONException while loading last server! " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a fresh cache bound to the given transport, so configurations cached before a
     * re-init are dropped.
     */
    public void init(Context context, KSTransport transport) {
        this.context = context;
        configCache = new VPNUConfigCache(transport);
        configuring = false;
        statusReceiverRegistered = false;
    }

    @Override
    public void addOnStatusChangedListener(OpenVpnStatusChangedListener listener) {
        statusListeners.add(listener);
    }

    /**
     * Clears local state first, preference then cache, so a failure to reach the service still
     * leaves no saved server or cached configuration; service errors are only printed.
     */
    @Override
    public void clearLastConfiguration() {
        SdkPreferences.getInstance().clearPreference("LAST_SERVER_PREF");
        configCache.clearCache();
        IVpnService service;
        try {
            service = VpnServiceConnection.getInstance().getVpnService(context);
            service.clearConfiguration();
        } catch (RemoteException | KSException e) {
            e.printStackTrace();
        }
    }

    @Override
    public VPNUServer getLastConfiguredServer() {
        return getLastConnectedServer();
    }

    /**
     * KSException from obtaining the service propagates as is; only a RemoteException from the
     * status call is wrapped as KS_ERROR_UNKNOWN.
     */
    @Override
    public OpenVpnStatus getVpnStatus() throws KSException {
        IVpnService service;
        service = VpnServiceConnection.getInstance().getVpnService(context);
        try {
            return new OpenVpnStatus(service.getStatusCode());
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new KSException(new TransportResponse(KSResponse.KS_ERROR_UNKNOWN,"Unknown error while communicating with service!"));
        }
    }

    /**
     * The finally block unregisters the receiver even when closing the connection fails.
     */
    @Override
    public void onFinish() {
        try {
            VpnServiceConnection.getInstance().closeConnection(context);
        } catch (KSException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (statusReceiverRegistered) {
                context.unregisterReceiver(statusReceiver);
                statusReceiverRegistered = false;
            }
        }
    }

    /**
     * Configuration is cleared before the service is stopped, so the saved server is gone even if
     * stopping fails.
     */
    @Override
    public void onLogout() {
        try {
            clearLastConfiguration();
            VpnServiceConnection.getInstance().stopVpnService(context);
        } catch (KSException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The status read comes first; if it throws, the receiver is not registered and a later call
     * retries both steps.
     */
    @Override
    public void prepare() throws KSException {
        this.vpnStatus = getVpnStatus();
        if (!statusReceiverRegistered) {
            context.registerReceiver(statusReceiver, new IntentFilter(STATUS_NOTIFICATION_ACTION));
            statusReceiverRegistered = true;
        }
    }

    @Override
    public void removeOnStatusChangedListener(OpenVpnStatusChangedListener listener) {
        statusListeners.remove(listener);
    }

    @Override
    public void setLogDirectory(String logDirectory) {
        configCache.setLogDirectory(logDirectory);
    }

    /**
     * The mode is saved to preferences before the service is contacted, so it is kept even when
     * the service call fails.
     */
    @Override
    public void setVpnReconnectMode(int mode) {
        IVpnService service;
        try {
            SdkPreferences.getInstance().saveIntPreference("VPNU_LAST_RECONNECT_MODE", mode);
            service = VpnServiceConnection.getInstance().getVpnService(context);
            service.setReconnectMode(mode);
        } catch (RemoteException | KSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to allowing the cached configuration.
     */
    @Override
    public void setup(@NonNull VPNUServer server, VPNUProtoConfig protoConfig) throws KSException {
        setup(server, protoConfig, true);
    }

    @Override
    public void setup(@NonNull VPNUServer server, VPNUProtoConfig protoConfig, boolean useCache) throws KSException {
        // Checked at runtime because @NonNull is not enforced; a null server fails with
        // KS_ERROR_UNKNOWN.
        if (server==null) {
            Logger.error(LOG_TAG, "server should not be null!");
            throw new KSException(new TransportResponse(KSResponse.KS_ERROR_UNKNOWN,"server should not be null!"));
        }
        if (configuring) {
            throw new KSException(new TransportResponse(KSResponse.VPNU_SERVICE_CONFIGURATION_ALREADY_STARTED,
                    "Can not start VPN service configuration while configuration in progress!"));
        }
        try {
            configuring = true;
            // protoConfig must not be null, since its toString() is called here.
            Logger.debug(LOG_TAG, "setup " + server.getName() + " with protocol " + protoConfig.toString());
            Logger.debug(LOG_TAG, "loading configuration with protocol " + protoConfig.toString() + "...");
            OpenVpnConfig config = configCache.getConfiguration(server, protoConfig, useCache);
            // Saved once the configuration has loaded but before the service accepts it, so a
            // rejected configure still leaves this server as the last one.
            saveLastConnectedServer(server);
            Logger.debug(LOG_TAG, "preparing service...");
            IVpnService service = VpnServiceConnection.getInstance().getVpnService(context);
            Logger.debug(LOG_TAG, "setting up service...");
            int responseCode = service.configure(config.getConfig(),
                    config.getLocation().getHostname(),
                    config.getLocation().getRegionFull(),
                    config.getLocation().getRegionDescription(),
                    config.getProtoConfig()
            );
            // Cleared before the result check; the finally block also clears it for every exit,
            // including exceptions from the cache or service lookup.
            configuring = false;
            if (responseCode != KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL) {
                KSResponse response = getErrorResponse(responseCode);
                throw new KSException(response);
            }
            Logger.debug(LOG_TAG, "setup finished!");
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new KSException(new TransportResponse(KSResponse.KS_ERROR_UNKNOWN,"Unknown error while communicating with service!"));
        } finally {
            configuring = false;
        }
    }

    @Override
    public void startVpn() throws KSException {
        Logger.debug(LOG_TAG, "startVpn");
        IVpnService service;
        try {
            Logger.debug(LOG_TAG, "preparing service...");
            service = VpnServiceConnection.getInstance().getVpnService(context);
            Logger.debug(LOG_TAG, "enabling vpn...");
            // A non-success code becomes a KSException carrying the mapped message, for example
            // VPNU_SERVICE_TUN_ERROR gives the restart-device text.
            int responseCode = service.startVpn();
            if (responseCode != KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL) {
                KSResponse response = getErrorResponse(responseCode);
                throw new KSException(response);
            }
            Logger.debug(LOG_TAG, "vpn is enabled!");
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new KSException(new TransportResponse(KSResponse.KS_ERROR_UNKNOWN,"Unknown error while communicating with service!"));
        }
    }

    @Override
    public void stopVpn() throws KSException {
        Logger.debug(LOG_TAG, "stopVpn");
        IVpnService service;
        Logger.debug(LOG_TAG, "preparing service...");
        service = VpnServiceConnection.getInstance().getVpnService(context);
        try {
            Logger.debug(LOG_TAG, "disabling vpn...");
            int responseCode = service.stopVpn();
            if (responseCode != KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL) {
                KSResponse response = getErrorResponse(responseCode);
                throw new KSException(response);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            KSResponse response;
            // A VpnRemoteException carries its own response, which is passed through; any other
            // RemoteException becomes KS_ERROR_UNKNOWN.
            if (e instanceof VpnRemoteException) {
                response = ((VpnRemoteException) e).getResponse();
            }else {
                response = new TransportResponse(KSResponse.KS_ERROR_UNKNOWN,"Unknown error while communicating with service");
            }
            throw new KSException(response);
        }
        Logger.debug(LOG_TAG, "vpn is disabled!");
    }
}
