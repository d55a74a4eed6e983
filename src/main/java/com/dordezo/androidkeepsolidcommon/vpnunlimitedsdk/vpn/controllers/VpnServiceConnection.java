package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.TransportResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.IVpnService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VPNUService;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * VPNU service connection controller
 */
public class VpnServiceConnection implements ServiceConnection {
    private static final String LOG_TAG = "VpnServiceConnection";

    private static VpnServiceConnection instance = null;

    private IVpnService vpnService;
    /** True from a binding attempt until it is unbound, also while the service is disconnected. */
    private boolean bound;
    /**
     * Replaced on each binding attempt. getVpnService takes its only permit, and a connection
     * callback returns it so the second acquire can go through.
     */
    private Semaphore connectionSemaphore;

    private VpnServiceConnection() {
    }

    public static synchronized VpnServiceConnection getInstance() {
        if (instance == null)
            instance = new VpnServiceConnection();
        return instance;
    }

    /**
     * True only if the service was explicitly started and some running process name contains
     * "vpnuservice". A service that is only bound has started false and is not counted.
     */
    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        boolean serviceFound = false;

        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                serviceFound = service.started;
                break;
            }

        }

        boolean appFound = false;

        ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : procInfos) {
            if (info.processName.contains("vpnuservice")) {
                appFound = true;
                break;
            }
        }


        return serviceFound && appFound;
    }

    /**
     * unbinds and closes the service connection
     *
     * @param context calling context
     */
    private void unbindVpnService(Context context) {
        if (!bound) {
            Logger.debug(LOG_TAG, "service connection is already closed!");
        }
        else {
            Logger.debug(LOG_TAG, "disconnect");
            try {
                // unbindService throws IllegalArgumentException when not bound. The field is
                // cleared either way.
                context.unbindService(this);
            }catch (IllegalArgumentException e){
                Logger.error(LOG_TAG, "Service not registered!");
                e.printStackTrace();
            }

            bound = false;
            vpnService = null;
            Logger.debug(LOG_TAG, "service connection is closed!");
        }
    }

    /**
     * binds to vpn service
     *
     * @param context calling context
     */
    private void bindVpnService(Context context) throws KSException {
        // start service if not yet running
        if (isServiceAvailable(context)) {
            Logger.debug(LOG_TAG, "service is available...");
        }
        else {
            Logger.debug(LOG_TAG, "starting service...");
            VPNUService.startVpnService(context);
        }

        // The service is started before binding so it keeps running after unbinding.
        // BIND_ABOVE_CLIENT ranks the service above this client in importance.
        Logger.debug(LOG_TAG, "binding to service...");
        // establish service connection; a binding that fails brings no callback to wait for
        bound = true;
        if (!context.bindService(new Intent(context, VPNUService.class), this, Context.BIND_ABOVE_CLIENT)) {
            throw new KSException(new TransportResponse(KSResponse.KS_ERROR_UNKNOWN, "Unable to bind to service!"));
        }
    }

    /**
     * get available vpn service interface
     *
     * @param context calling context
     * @return IVpnService interface
     * @throws KSException if some unexpected error is happened
     */
    synchronized public IVpnService getVpnService(Context context) throws KSException {
        Logger.debug(LOG_TAG, "getService");
        // Synchronized, so a second caller waits until the first binding finishes and then gets
        // the cached interface.
        if (vpnService != null) {
            Logger.debug(LOG_TAG, "service connection is already established!");
            return vpnService;
        }

        Logger.debug(LOG_TAG, "establishing service connection...");
        try {
            // The first acquire takes the permit and the second blocks until onServiceConnected or
            // onServiceDisconnected releases it. Those callbacks come on the main thread, so this
            // must not be called from there.
            connectionSemaphore = new Semaphore(1);
            connectionSemaphore.acquire();
            bindVpnService(context);
            connectionSemaphore.acquire();
            Logger.debug(LOG_TAG, "service connection established!");
        }
        catch (InterruptedException e) {
            Logger.error(LOG_TAG, "Unexpected error while connecting to service! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new TransportResponse(KSResponse.KS_ERROR_UNKNOWN,
                    "Unexpected error while connecting to service!"));
        }

        // Null if onServiceDisconnected ended the wait.
        return vpnService;
    }

    /**
     * is available vpn service
     *
     * @param context calling context
     * @return true if available vpn service is found
     */
    public boolean isServiceAvailable(Context context) {
        return isServiceRunning(context, VPNUService.class);
    }

    /**
     * close service connection
     *
     * @param context calling context
     * @throws KSException if something goes wrong
     */
    public void closeConnection(Context context) throws KSException {
        try {
            if (vpnService != null) {
                // isVpnEnabled is a remote call. Its RemoteException is only logged.
                Logger.debug(LOG_TAG, "onCloseConnection, vpn is active: " + vpnService.isVpnEnabled());
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        // Also unbinds a binding whose service has disconnected.
        unbindVpnService(context);
    }

    /**
     * stop available vpn service
     *
     * @param context calling context
     * @throws KSException if something goes wrong
     */
    public void stopVpnService(Context context) throws KSException {
        // Unbinds first so this client no longer holds the service when it is stopped.
        closeConnection(context);

        if (isServiceRunning(context, VPNUService.class)) {
            Logger.debug(LOG_TAG, "stopping service...");
            VPNUService.stopVpnService(context);
        }
        else {
            Logger.debug(LOG_TAG, "available service is not found...");
        }
    }

    /**
     * recover vpn service
     *
     * @param context calling context
     */
    public void recoverService(Context context) {
        Logger.debug(LOG_TAG, "recoverService");
        VPNUService.startVpnServiceAsync(context);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.debug(LOG_TAG, "VpnServiceConnection onServiceConnected");
        vpnService = IVpnService.IVpnUnlimitedService.asInterface(service);
        connectionSemaphore.release();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.debug(LOG_TAG, "VpnServiceConnection onServiceDisconnected");
        // Also releases a getVpnService call that is still waiting, which then returns null.
        vpnService = null;
        connectionSemaphore.release();
    }
}
