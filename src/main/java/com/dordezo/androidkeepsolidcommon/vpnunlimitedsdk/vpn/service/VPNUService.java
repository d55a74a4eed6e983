/*
 * Runs the VPN as an Android foreground service: it keeps one configuration in
 * VpnConfigurationManager, drives the OpenVpnManagerImpl controller and keeps a notification with
 * connect/disconnect and cancel buttons in step with the tunnel state. Callers start and stop it
 * with the static helpers, which block on a semaphore until the service broadcasts that
 * onStartCommand or onDestroy has finished. Clients then call it through serviceStub, the binder
 * that onBind returns. setupVpn wires the controller's listeners and the button receiver once per
 * service instance, and status changes flow back through statusListener into a state broadcast, a
 * possible reconnect, a notification refresh and the network controller.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.dordezo.androidkeepsolidcommon.R;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.dialogs.AsyncDialogsManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.dialogs.DialogActivity;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.TransportResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.brand.BrandStringResolver;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.VpnBroadcastActions;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VpnNetworkController;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfiguration;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnManagerImpl;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatusChangedListener;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnThreadListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class VPNUService extends VpnService implements OpenVpnService {

    public static final String TAG = "VPNUService";
    /**
     * Assigned in its own initializer, ahead of the static block at the end of the class that
     * fills the other action strings from the same VpnBroadcastActions singleton.
     */
    public static final String CONTENT_BROADCAST_ACTION = VpnBroadcastActions.getInstance().contentBroadcastAction;

    private static final String START_SERVICE_BROADCAST_ACTION;
    private static final String STOP_SERVICE_BROADCAST_ACTION;
    private static final String TOGGLE_VPN_BROADCAST_ACTION;
    private static final String CANCEL_SERVICE_BROADCAST_ACTION;

    /**
     * Reset to false in onCreate and set by setupVpn, so each new service instance registers its
     * listeners and receiver again; until then openVpnController and networkController are null.
     */
    private boolean setupDone = false;
    /**
     * Set once the user presses the notification's cancel button; from then on updateNotification
     * returns early, so no later status change brings the notification back.
     */
    private boolean notificationsDisabled = false;

    private OpenVpnManagerImpl openVpnController;
    private VpnNetworkController networkController;

    /**
     * Binder handed to clients whose bind intent is not the system VPN interface. Each call
     * delegates to the service, and failures become KSResponse codes instead of exceptions
     * crossing the binder.
     */
    private final IVpnService.IVpnUnlimitedService serviceStub =
            new IVpnService.IVpnUnlimitedService() {

                @Override
                public int configure(String config, String hostname, String regionFull, String regionDescription, VPNUProtoConfig protoConfig) throws RemoteException {
                    // Stays the success code unless setup throws; a KSException is turned into the
                    // response code it carries.
                    int response = KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL;
                    try {
                        VPNUService.this.setup(new OpenVpnConfig(config, hostname, regionFull, regionDescription, protoConfig));
                    } catch (KSException e) {
                        e.printStackTrace();
                        Logger.error(TAG, "Unable to setup vpn  " + e.getResponse().getResponseMessage());
                        response =  e.getResponse().getResponseCode();
                    }
                    return response;
                }

                @Override
                public void clearConfiguration() throws RemoteException {
                    VPNUService.this.clearConfiguration();
                }

                @Override
                public void setReconnectMode(int mode) throws RemoteException {
                    VPNUService.this.setReconnectMode(mode);
                }

                @Override
                public boolean isConfigurationSetupCompleted() throws RemoteException {
                    Logger.debug(TAG, "isConfigurationSetupCompleted");
                    return VPNUService.this.isConfigurationSetupCompleted();
                }

                @Override
                public int startVpn() throws RemoteException {
                    // Unlike configure, any other exception from enableVPN is also caught here and
                    // reported as KS_ERROR_UNKNOWN, so a start failure always comes back as a
                    // code.
                    int response = KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL;

                    try {
                        VPNUService.this.enableVPN();
                    } catch (KSException e) {
                        e.printStackTrace();
                        Logger.error(TAG, "Unable to start vpn " + e.getResponse().getResponseMessage());
                        response = e.getResponse().getResponseCode();
                    } catch (Exception ex) {
                        Logger.error(TAG, "Unable to start exception due to error: " + ex.getMessage());
                        response = KSResponse.KS_ERROR_UNKNOWN;
                    }
                    return response;
                }

                @Override
                public int stopVpn() throws RemoteException {
                    // disableVPN throws nothing and returns early when the VPN is already off, so
                    // this call always reports success.
                    VPNUService.this.disableVPN();
                    return KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL;
                }

                @Override
                public boolean isVpnEnabled() throws RemoteException {
                    return VPNUService.this.isVpnEnabled();
                }

                @Override
                public int getStatusCode() throws RemoteException {
                    return VPNUService.this.getStatus().getStatusCode();
                }

            };
    /**
     * Runs on each controller status change. It broadcasts the code to clients and retries a
     * dropped connection unless the state is waiting-for-network. It then redraws the notification
     * and finally forwards the status to the network controller.
     */
    private OpenVpnStatusChangedListener statusListener =
            new OpenVpnStatusChangedListener() {

                @Override
                public void onStatusChanged(OpenVpnStatus status) {
                    sendStatusBroadcast(status);
                    if (status.getStatusCode() != OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK) {
                        recoverConnection();
                    }
                    updateNotification();
                    networkController.onStatusChanged(status);
                }

            };

    /**
     * A failure in the controller's worker thread only triggers a connectivity-check broadcast;
     * normal thread completion needs no action here.
     */
    private OpenVpnThreadListener threadListener =
            new OpenVpnThreadListener() {

                @Override
                public void onError(Exception e) {
                    sendConnectivityCheck();
                }

                @Override
                public void onFinished() {
                }

            };

    /**
     * Shared by the receiver's debounce tasks and cancelled in onDestroy, after which no
     * suppression task can run.
     */
    private Timer timer = new Timer();

    /**
     * Registered in setupVpn for the toggle and cancel button actions only, and unregistered in
     * onDestroy. Start and stop run on fresh threads so the receiver's onReceive never waits on
     * enableVPN or disableVPN.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        private boolean ignoreEvents = false;

        // Ignores further notification button events for one second
        private void suppressReceive(){
            ignoreEvents = true;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ignoreEvents = false;
                }
            }, 1000);
        }

        // enableVPN may ask for system permission and start the controller, which is why it runs
        // off the receiver thread. A KSException is only logged, so a failed start from the button
        // leaves no other trace.
        private void  startVpnFromNotification() {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        VPNUService.this.enableVPN();
                    } catch (KSException e) {
                        Logger.error(TAG, "can not start vpn from notification!");
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        private void  stopVpnFromNotification() {
            new Thread(new Runnable() {
                public void run() {
                    VPNUService.this.disableVPN();
                }
            }).start();
        }

        // Stops the tunnel if it is on, reports DISABLED straight to the network controller and
        // then stops the service. The status listener has already been detached by onReceive, so
        // this is the only status the network controller receives.
        private void cancelService(){
            if (isVpnEnabled()){
                stopVpnFromNotification();
            }
            networkController.onStatusChanged(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_DISABLED));
            stopSelfService();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any second button press within a second of the previous one is dropped; the flag is
            // cleared by the timer task that suppressReceive schedules.
            if (ignoreEvents) return;
            // Both values are only logged and do not change which branch runs.
            boolean mainProcessAlive = isMainProcessAlive();

            boolean isArtDevice = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            Logger.debug(TAG, "mainProcessAlive " + mainProcessAlive);
            Logger.debug(TAG, "isArtDevice " + isArtDevice);
            suppressReceive();
            if (intent.getAction().equals(TOGGLE_VPN_BROADCAST_ACTION)) {
                Logger.debug(TAG, "On vpn toggled from notification button");
                if (isVpnEnabled()) {
                    // The connectivity check is broadcast before the stop thread is launched, so
                    // it goes out while the tunnel is still marked enabled.
                    sendConnectivityCheck();
                    stopVpnFromNotification();
                } else {
                    startVpnFromNotification();
                }
            } else if (intent.getAction().equals(CANCEL_SERVICE_BROADCAST_ACTION)) {
                Logger.debug(TAG, "On service cancelled notification button");
                // Listeners are detached first so that stopping the controller fires no status
                // callbacks. Otherwise recoverConnection could restart the tunnel, or
                // updateNotification could redraw the notification that is being cancelled.
                openVpnController.setThreadListener(null);
                openVpnController.setStatusChangedListener(null);
                sendStatusBroadcast(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_DISABLED));
                notificationsDisabled = true;
                cancelService();
            }
        }

    };

    /**
     * Registers the receiver before starting the service so the START broadcast cannot be missed.
     * The semaphore has one permit: the first acquire takes it, and the second blocks until
     * ServiceSignalReceiver releases it when onStartCommand broadcasts START. The method therefore
     * returns only after the service is foreground and set up.
     */
    public static void startVpnService(Context context) throws KSException {
        final Context applicationContext = context.getApplicationContext();
        Logger.verbose(TAG, "startService");
        try {
            ServiceSignalReceiver signalReceiver = new ServiceSignalReceiver();
            applicationContext.registerReceiver(signalReceiver, new IntentFilter(START_SERVICE_BROADCAST_ACTION));
            signalReceiver.getSemaphore().acquire();

            Logger.debug(TAG, "starting service...");
            startVpnServiceAsync(applicationContext);
            // Blocks until the service reports that onStartCommand has finished
            signalReceiver.getSemaphore().acquire();
            Logger.debug(TAG, "service started...");
            applicationContext.unregisterReceiver(signalReceiver);
        } catch (InterruptedException e) {
            Logger.error(TAG, "Unexpected error while starting service! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(
                    new TransportResponse(KSResponse.KS_ERROR_UNKNOWN, "Unexpected error while starting service! " + e.getMessage()));
        }
    }

    /**
     * Clients receive only the integer status code under OPEN_VPN_STATE_BROADCAST_STATUS_KEY, not
     * the status object.
     */
    private void sendStatusBroadcast(OpenVpnStatus status) {
        Logger.debug(TAG, "send status to client: " + status.toString());
        Intent broadcast = new Intent(OPEN_VPN_STATE_BROADCAST_ACTION);
        broadcast.putExtra(OPEN_VPN_STATE_BROADCAST_STATUS_KEY, status.getStatusCode());
        getApplicationContext().sendBroadcast(broadcast);
    }

    /**
     * A TUN error shows the dialog and turns the VPN off, but both paths return false. The catch
     * in enableVPN therefore still calls disableVPN, which then returns early, and rethrows the
     * response.
     */
    private boolean handleStartException(KSException e) throws KSException {

        if (e.getResponse().getResponseCode() == KSResponse.VPNU_SERVICE_TUN_ERROR) {
            showTunErrorDialog();
            disableVPN();
            return false;
        }
        return false;
    }

    /**
     * Single-use latch: callers take the only permit first, so their next acquire waits for
     * exactly one matching broadcast.
     */
    static class ServiceSignalReceiver extends BroadcastReceiver {
        private Semaphore semaphore = new Semaphore(1);

        public Semaphore getSemaphore() {
            return semaphore;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "StartCommandReceiver onReceive");
            semaphore.release();
        }
    }

    public static void startVpnServiceAsync(Context context) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), VPNUService.class);
        context.startService(serviceIntent);
    }

    /**
     * Same semaphore handshake as startVpnService, keyed on the STOP broadcast that onDestroy
     * sends. When stopService returns false no instance was running and no broadcast will come, so
     * the second acquire is skipped to avoid blocking forever.
     */
    public static void stopVpnService(Context context) throws KSException {
        Logger.verbose(TAG, "stopService");
        try {
            ServiceSignalReceiver signalReceiver = new ServiceSignalReceiver();
            context.registerReceiver(signalReceiver, new IntentFilter(STOP_SERVICE_BROADCAST_ACTION));
            signalReceiver.getSemaphore().acquire();
            Logger.debug(TAG, "destroying service...");
            // Blocks until the service reports that onDestroy has run, if it was running at all
            if (stopVpnServiceAsync(context)) {
                signalReceiver.getSemaphore().acquire();
            }
            Logger.debug(TAG, "service destroyed...");
            context.unregisterReceiver(signalReceiver);
        } catch (InterruptedException e) {
            Logger.error(TAG, "Unexpected error while destroying service! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(
                    new TransportResponse(KSResponse.KS_ERROR_UNKNOWN, "Unexpected error while starting service! " + e.getMessage()));
        }
    }

    private void enableConfiguration() throws KSException {
        VpnConfigurationManager.getInstance().enableConfiguration();
    }

    /**
     * Returns the result of Context.stopService: true only if a running service was asked to stop.
     */
    public static boolean stopVpnServiceAsync(Context context) {
        Logger.debug(TAG, "stopServiceAsync");
        final Intent serviceIntent = new Intent(context, VPNUService.class);
        return context.stopService(serviceIntent);
    }

    /**
     * A failure here is logged and swallowed, so disableVPN always goes on to stop the controller.
     */
    private void disableConfiguration() {
        try {
            VpnConfigurationManager.getInstance().disableConfiguration();
        } catch (KSException e) {
            Logger.error(TAG, "Can not disable configuration, reason: " + e.getResponse().getResponseMessage());
            e.printStackTrace();
        }
    }

    /**
     * The setupDone guard makes repeated calls from onStartCommand and enableVPN harmless. The
     * order matters: the controller is initialised before the network controller receives it, and
     * the button receiver is registered only after both exist.
     */
    private void setupVpn() {
        Logger.debug(TAG, "setup");
        if (this.setupDone) return;

        openVpnController = OpenVpnManagerImpl.getInstance();
        OpenVpnManagerImpl.getInstance().initialize(getApplicationContext());
        openVpnController.setStatusChangedListener(statusListener);
        openVpnController.setThreadListener(threadListener);

        networkController = VpnNetworkController.getInstance();
        networkController.initialize(getApplicationContext(), openVpnController);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TOGGLE_VPN_BROADCAST_ACTION);
        intentFilter.addAction(CANCEL_SERVICE_BROADCAST_ACTION);
        // Only this app may send the notification's actions: the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(actionReceiver, intentFilter);
        }

        this.setupDone = true;
    }

    /**
     * Restarts the tunnel when the stored configuration is still marked enabled but the controller
     * reports DISABLED. This is called from each qualifying status change and from onStartCommand
     * after a restart. A failed retry turns the VPN off and stops the whole service instead of
     * looping.
     */
    private void recoverConnection() {
        if (isVpnEnabled() && openVpnController.getStatus().getStatusCode() == OpenVpnStatus.STATE_CODE_DISABLED) {
            Logger.error(TAG, "Recovering vpn connection from unexpected shutdown...");
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        VPNUService.this.enableVPN();
                    } catch (KSException e) {
                        Logger.error(TAG, "Vpn connection failed to recover! Reason: " + e.getResponse().getResponseMessage());
                        e.printStackTrace();
                        disableVPN();
                        stopSelfService();
                    }

                }
            })).start();
        }
    }

    private boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Called from onDestroy; the receiver was registered on the application context, so it is
     * unregistered there too.
     */
    private void unregisterActionReceiver() {
        Logger.debug(TAG, "stopTaskThread");
        getApplicationContext().unregisterReceiver(actionReceiver);
    }

    private void sendConnectivityCheck() {
        Logger.debug(TAG, "sendConnectivityCheckNotification");
        Intent connectivityCheckIntent = new Intent(CHECK_SERVICE_CONNECTION_BROADCAST_ACTION);
        getApplicationContext().sendBroadcast(connectivityCheckIntent);
    }

    /**
     * Returns true if any running process has exactly this package's name; only the receiver's
     * debug log uses it.
     */
    private boolean isMainProcessAlive() {
        ActivityManager manager = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcessList = manager.getRunningAppProcesses();
        for (int i = 0; i < runningProcessList.size(); i++) {
            if (runningProcessList.get(i).processName.equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the current status and configuration on each call, so every update reflects the latest
     * state. When connected, the text becomes the localized template filled with host and region.
     * For example, "Connected to %s" with host "h1" and region "r1" gives "Connected to h1 r1"; a
     * template without %s gets " h1 r1" appended instead.
     */
    private Notification buildNotification() {
        Intent contentIntent = new Intent(CONTENT_BROADCAST_ACTION);
        // Each of the three PendingIntents uses its own request code (0, 1, 2), and
        // FLAG_UPDATE_CURRENT refreshes an existing one in place instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        OpenVpnStatus status = getStatus();

        String statusString = status.toString();
        if (status.getStatusCode() == OpenVpnStatus.STATE_CODE_CONNECTED) {
            try {
                OpenVpnConfiguration configuration = VpnConfigurationManager.getInstance().getConfiguration();
                if (configuration != null) {
                    String info = configuration.getHostName()	+ " "
                            + configuration.getRegionName();

                    String withInfo = this.getResources().getString(R.string.S_VPN_SERVICE_NOTIFICATION_CONNECTED_TO);
                    if (withInfo.contains("%s")) {
                        statusString = String.format(withInfo, info);
                    } else {
                        statusString = withInfo + " " + info;
                    }
                }
            } catch (KSException e) {
                e.printStackTrace();
            }
        }
        Intent toggleIntent = new Intent(TOGGLE_VPN_BROADCAST_ACTION);
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent closeIntent = new Intent(CANCEL_SERVICE_BROADCAST_ACTION);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 2, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int buttonIconId = R.drawable.notification_button_off;
        String buttonTitle = getString(R.string.S_CONNECT);
        if (isVpnEnabled()) {
            buttonIconId = R.drawable.notification_button_on;
            buttonTitle = getString(R.string.S_DISCONNECT);
        }
        Logger.debug(TAG, "update notification: " + buttonTitle);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_vpn_icon)
                .setContentTitle(
                        BrandStringResolver.getLocalizedString(this, R.string.S_VPN_SERVICE_NOTIFICATION_TITLE))
                        .setContentIntent(pendingIntent)
                        .setContentText(statusString);

        // The connect/disconnect button appears only once a configuration exists; the cancel
        // button is always present.
        if (isConfigurationSetupCompleted()) {
            builder.addAction(buttonIconId, buttonTitle, togglePendingIntent);
        }

        builder.addAction(R.drawable.notification_close_btn, getString(R.string.S_CANCEL), closePendingIntent);

        // Intermediate states show a determinate bar of status.getConnectionProgress() out of
        // OpenVpnStatus.MAX_PROGRESS.
        if (status.isIntermediateState()) {
            builder.setProgress(OpenVpnStatus.MAX_PROGRESS, status.getConnectionProgress(), false);
            builder.setContentText(statusString);
        }

        return builder.build();
    }

    // Threads that start, stop and report the VPN each post it: one at a time, so the last posted
    // notification is built from the last status.
    private synchronized void updateNotification() {
        if (notificationsDisabled) {
            Logger.debug(TAG, "notifications disabled!");
            return;
        }
        // Uses id 3000, the same id passed to startForeground, so each update replaces the
        // foreground notification instead of adding a second one.
        Notification notification = buildNotification();
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
                .notify(3000, notification);
    }

    private void stopSelfService() {
        stopVpnServiceAsync(getApplicationContext());
    }

    /**
     * An InterruptedException from the dialog manager is only printed, so the VPN is still
     * disabled afterwards.
     */
    protected void showTunErrorDialog() {
        Logger.debug(TAG, "showUseSystemProxyDialog");
        try {
            AsyncDialogsManager.showDialog(getApplicationContext(), DialogActivity.DIALOG.TUN_ERROR);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearConfiguration() {
        // Does nothing when no configuration exists, so the notification is redrawn only when
        // something was actually removed.
        if(isConfigurationSetupCompleted()) {
            VpnConfigurationManager.getInstance().removeConfiguration();
            updateNotification();
        }
    }

    /**
     * No-op unless the stored configuration is enabled. The configuration is disabled before the
     * controller is stopped, because recoverConnection restarts the tunnel only while
     * isVpnEnabled() holds. The notification is redrawn both before and after the stop so the
     * button reflects each step.
     */
    @Override
    public void disableVPN() {
        Logger.debug(TAG, "disableVPN");
        if (!isVpnEnabled()) {
            Logger.debug(TAG, "vpn is already disabled");
            return;
        }
        Logger.debug(TAG, "disabling configuration...");
        disableConfiguration();
        updateNotification();
        getApplicationContext().sendBroadcast(new Intent(DISABLE_VPN_CONNECTION_BROADCAST_ACTION));
        openVpnController.stop();
        updateNotification();
    }

    @Override
    public void enableVPN() throws KSException {
        Logger.debug(TAG, "enableVPN");
        if(!isSetupDone()) {
            setupVpn();
        }

        if (!isConfigurationSetupCompleted()) {
            throw new KSException(
                    new TransportResponse(
                            KSResponse.VPNU_SERVICE_NOT_CONFIGURED,
                            "You should setup with valid configuration first!"));
        }

        boolean permissionObtained = VpnConfigurationManager.getInstance().isSystemPermissionObtained();
        Logger.debug(TAG, "permission obtained: " + permissionObtained);
        if (!permissionObtained) {
            Logger.debug(TAG, "show system permission request dialog...");
            if (!VpnConfigurationManager.getInstance().requestSystemPermission()) {
                Logger.error(TAG, "User refused to grant permission!");
                throw new KSException(
                        new TransportResponse(
                                KSResponse.VPNU_SERVICE_CAN_NOT_OBTAIN_PERMISSION,
                                "User refused to grant permission!"));
            } else {
                Logger.debug(TAG, "system permission obtained!");
            }
        }
        Logger.debug(TAG, "enabling configuration...");
        enableConfiguration();
        updateNotification();
        Logger.debug(TAG, "Start vpn with " + VpnConfigurationManager.getInstance().getConfiguration());
        getApplicationContext().sendBroadcast(new Intent(ENABLE_VPN_CONNECTION_BROADCAST_ACTION));
        try {
            // On a start failure the tunnel is turned off and a new KSException with the same
            // response is thrown, so callers see the controller's error code.
            openVpnController.start(this, VpnConfigurationManager.getInstance().getConfiguration());
        } catch (KSException e) {
            Logger.error(TAG, "Exception while starting open vpn service! " + e.getMessage());
            if (!handleStartException(e)) {
                Logger.error(TAG, "Exception was not handled! Stop vpn service " + e.getMessage());
                disableVPN();
                throw new KSException(e.getResponse());
            }

        } finally {
            updateNotification();
        }
    }

    @Override
    public OpenVpnStatus getStatus() {
        // Before setupVpn the controller field is still null, so an UNKNOWN status is returned
        // instead.
        if (isSetupDone()) {
            return openVpnController.getStatus();
        }
        return new OpenVpnStatus(OpenVpnStatus.STATE_CODE_UNKNOWN);
    }

    @Override
    public Builder getVpnBuilder() {
        return new Builder();
    }

    @Override
    public boolean isConfigurationSetupCompleted() {
        return VpnConfigurationManager.getInstance().hasConfiguration();
    }

    /**
     * True only when a configuration exists and it reports enabled; an exception while reading it
     * counts as disabled.
     */
    @Override
    public boolean isVpnEnabled() {
        try {
            if (VpnConfigurationManager.getInstance().hasConfiguration()
                    && VpnConfigurationManager.getInstance().getConfiguration().isEnabled()) {
                return true;
            }
        } catch (KSException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // For the system's VPN interface action, the VpnService superclass returns its own binder;
        // any other bind intent gets serviceStub.
        Logger.debug(TAG, "onBind with action: " + intent.getAction());
        IBinder binder = super.onBind(intent);
        if (binder != null) {
            Logger.debug(TAG, "return IBinder");
            return  binder;
        } else {
            Logger.debug(TAG, "return Service binder");
            return serviceStub;
        }
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        super.onCreate();
        // A recreated service must repeat setupVpn, since the previous instance unregistered its
        // receiver and detached its listeners in onDestroy.
        setupDone = false;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        // Unregisters the receiver, stops the debounce timer and detaches the listeners before
        // broadcasting STOP, so the stopVpnService caller resumes only after this cleanup. This
        // assumes setupVpn ran, which onStartCommand always does.
        unregisterActionReceiver();
        timer.cancel();
        openVpnController.setThreadListener(null);
        openVpnController.setStatusChangedListener(null);
        getApplicationContext().sendBroadcast(new Intent(STOP_SERVICE_BROADCAST_ACTION));
    }

    @Override
    public void onLowMemory() {
        Logger.debug(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onRevoke() {
        Logger.debug(TAG, "onRevoke");
        // The system took back VPN permission, so the tunnel is shut down through the normal
        // disable path.
        disableVPN();
        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.debug(TAG, "onStartCommand " + startId);
        // Both managers are initialised before setupVpn and recoverConnection, which read the
        // stored configuration.
        VpnConfigurationManager.getInstance().init(getApplicationContext());
        SdkPreferences.getInstance().initialize(getApplicationContext());
        setupVpn();
        recoverConnection();
        // Becomes a foreground service before broadcasting START, so startVpnService returns only
        // after the notification is up.
        startForeground(3000, buildNotification());
        getApplicationContext().sendBroadcast(new Intent(START_SERVICE_BROADCAST_ACTION));
        Logger.debug(TAG, "onStartCommand finished!");
        // If the system kills the service, this return value asks it to restart the service and
        // deliver the intent again, which runs this setup and recovery once more.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debug(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean protect(int socket) {
        return super.protect(socket);
    }

    @Override
    public void setReconnectMode(int mode) {
        // Relies on networkController, which exists only after setupVpn has run.
        networkController.setReconnectMode(mode);
    }

    /**
     * A running tunnel is stopped before the new configuration replaces the old one, and the
     * notification is redrawn so the toggle button appears once a configuration exists.
     */
    @Override
    public void setup(OpenVpnConfig config) throws KSException {
        Logger.debug(TAG, "setup with configuration");
        if (isVpnEnabled()) {
            Logger.debug(TAG, "can't setup, while vpn connection is running, disabling vpn connection...");
            disableVPN();
        }
        VpnConfigurationManager.getInstance().prepareConfiguration(config);
        updateNotification();
        Logger.debug(TAG, "setup with configuration finished!");
    }

    static {
        // These action strings come from the VpnBroadcastActions singleton. The helpers, the
        // notification buttons and the receivers all use the same strings, so they stay matched.
        START_SERVICE_BROADCAST_ACTION =  VpnBroadcastActions.getInstance().startServiceBroadcastAction;
        STOP_SERVICE_BROADCAST_ACTION =  VpnBroadcastActions.getInstance().stopServiceBroadcastAction;
        TOGGLE_VPN_BROADCAST_ACTION =  VpnBroadcastActions.getInstance().toggleVpnBroadcastAction;
        CANCEL_SERVICE_BROADCAST_ACTION = VpnBroadcastActions.getInstance().cancelServiceBroadcastAction;
    }
}
