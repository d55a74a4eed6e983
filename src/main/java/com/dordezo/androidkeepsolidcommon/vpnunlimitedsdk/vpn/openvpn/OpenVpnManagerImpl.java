/*
 * Runs one OpenVPN session at a time behind a shared singleton. start opens the management socket,
 * launches the management and process runnables on their own threads, and blocks on a semaphore
 * until a StartListener reports connected, a start error or a thread exit. After a successful
 * start, later statuses reach updateStatus through statusForwarder, and a management exit calls
 * stop. stop detaches the listeners, waits for the management thread, stops the process runnable
 * and clears both references. initialize must run first, because stop reads the status it sets.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.TransportResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public class OpenVpnManagerImpl implements OpenVpnManager {

    private static final String logTag = "a";

    private static OpenVpnManagerImpl instance;

    private Context context;
    private OpenVpnStatus status;

    private OpenVpnManagementThread managementRunnable;
    private OpenVpnProcessThread processRunnable;
    private StartListener startListener;

    private OpenVpnStatusChangedListener statusListener;
    private OpenVpnThreadListener threadListener;

    /**
     * Passes connectivity changes to the management runnable while a session is started; an empty
     * action, any other action, or no running session is ignored.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        public final String networkConnectedKey = "NETWORK_STATE_CONNECTED_KEY";
        public final String networkDisconnectedKey = "NETWORK_STATE_DISCONNECTED_KEY";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;

            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || !isStarted())
                return;

            Logger.debug(logTag, "network changed!");
            managementRunnable.sendNetworkChange();
        }
    };

    /**
     * Returns at once on API 21 and above. An unregistered receiver makes unregisterReceiver throw
     * IllegalArgumentException, which is logged and swallowed so that stop goes on.
     */
    private void unregisterNetworkReceiver() {
        if (Build.VERSION.SDK_INT >= 21)
            return;

        try {
            context.unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            Logger.error(logTag, "network receiver was not registered!");
            e.printStackTrace();
        }
    }

    private void checkBuildVersion() {
        int sdkBuild = Build.VERSION.SDK_INT;
    }

    /**
     * Installed after a successful start: errors are only logged, and a management thread that
     * finishes tears the session down through stop.
     */
    private OpenVpnThreadListener defaultThreadListener = new OpenVpnThreadListener() {
        @Override
        public void onError(Exception e) {
            Logger.error(logTag, "Management error! " + e.getMessage());
        }

        @Override
        public void onFinished() {
            OpenVpnManagerImpl.this.stop();
        }
    };

    private OpenVpnStatusChangedListener statusForwarder = new OpenVpnStatusChangedListener() {
        @Override
        public void onStatusChanged(OpenVpnStatus status) {
            OpenVpnManagerImpl.this.updateStatus(status);
        }
    };

    private OpenVpnManagerImpl() {}

    public static synchronized OpenVpnManagerImpl getInstance() {
        if (instance == null) {
            instance = new OpenVpnManagerImpl();
        }
        return instance;
    }

    /**
     * Both runnables are assigned together in start, and both are cleared by stop and by a failed
     * socket open.
     */
    private boolean isStarted() {
        return managementRunnable != null && processRunnable != null;
    }

    /**
     * Stores the context used to unregister the receiver and sets the disabled status that stop
     * reads.
     */
    public void initialize(Context context) {
        this.context = context;
        status = new OpenVpnStatus(OpenVpnStatus.STATE_CODE_DISABLED);
    }

    @Override
    public OpenVpnStatus getStatus() {
        return status;
    }

    @Override
    public void setStatusChangedListener(OpenVpnStatusChangedListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public void setThreadListener(OpenVpnThreadListener threadListener) {
        this.threadListener = threadListener;
    }

    /**
     * A KSException here means no session is running: either the socket failed to open, or the
     * start wait ended with something other than connected.
     */
    @Override
    public void start(final OpenVpnService openVpnService, final OpenVpnConfiguration vpnConfiguration) throws KSException {
        Logger.debug(logTag, "start with configuration \n " + vpnConfiguration.toString());

        // A second start only stops the running session and returns; the caller must call start
        // again.
        if (isStarted()) {
            Logger.error(logTag, "Vpn connection is already started! We should shut down it and restart!");
            stop();
            return;
        }

        updateStatus(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_CONNECTING));
        managementRunnable = new OpenVpnManagementThread(openVpnService, vpnConfiguration);
        processRunnable = new OpenVpnProcessThread(vpnConfiguration);

        try {
            Logger.debug(logTag, "opening management interface...");
            // The socket is opened before any thread exists. If it fails, both runnables are
            // dropped so that isStarted stays false.
            managementRunnable.openManagementSocket();
        } catch (IOException e) {
            Logger.error(logTag ,"can not open management interface!...");
            e.printStackTrace();
            managementRunnable = null;
            processRunnable = null;
            throw new KSException(new TransportResponse(KSResponse.VPNU_SERVICE_CAN_NOT_START_VPN, "Management interface is not opened! " + e.getMessage()));
        }

        try {
            startListener = new StartListener();
            // take the only permit so the second acquire waits until the start listener releases it
            startListener.getSemaphore().acquire();

            checkBuildVersion();

            processRunnable.setStatusListener(startListener);
            processRunnable.setThreadListener(startListener);
            managementRunnable.setStatusListener(startListener);
            managementRunnable.setThreadListener(startListener);

            Logger.debug(logTag,"management interface is opened!...");
            // The threads start only after the StartListener is attached, so their earliest status
            // or exit is not missed.
            new Thread(managementRunnable, "OpenVPNManagementThread").start();
            new Thread(processRunnable, "OpenVPNProcessThread").start();

            Logger.debug(logTag, "starting vpn...");

            // Blocks until StartListener.release returns the permit. That happens on connected, on
            // one of three start errors, when a thread finishes, or when stop calls onFinished
            // during connecting.
            startListener.getSemaphore().acquire();
            Logger.debug(logTag,"start finished! Started: " + startListener.isStarted());

            // A recorded error response, such as a TUN error, is thrown as it is; otherwise a
            // generic cannot-start response is used.
            if (!startListener.isStarted()) {
                if (startListener.getError() != null) {
                    throw new KSException(startListener.getError());
                } else {
                    throw new KSException(new TransportResponse(KSResponse.VPNU_SERVICE_CAN_NOT_START_VPN, "Start failed! "));
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            Logger.error(logTag, "Start VPN interrupted! " + e.getMessage());
            throw new KSException(new TransportResponse(KSResponse.VPNU_SERVICE_CAN_NOT_START_VPN, "Start interrupted! " + e.getMessage()));
        } catch (KSException e) {
            // Catches the KSExceptions thrown just above and rethrows them with the same response
            // after logging.
            e.printStackTrace();
            Logger.error(logTag, "Start VPN failed! " + e.getResponse().getResponseMessage());
            throw new KSException(e.getResponse());
        } finally {
            // Cleared on every exit path, so a later stop does not try to wake a start that has
            // already returned.
            startListener = null;
        }

        // Reached only on success: the process runnable loses its listeners, and the management
        // runnable switches to the forwarder and the default listener.
        processRunnable.setStatusListener(null);
        processRunnable.setThreadListener(null);
        managementRunnable.setStatusListener(statusForwarder);
        managementRunnable.setThreadListener(defaultThreadListener);
    }

    /**
     * With no session running, teardown is skipped and only the final status update runs.
     */
    @Override
    public void stop() {
        Logger.debug(logTag, "stop");

        try {
            if (isStarted()) {
                unregisterNetworkReceiver();

                // Wakes a start that is still waiting so that it reports failure; onFinished also
                // forwards to the external thread listener.
                if (getStatus().getStatusCode() == OpenVpnStatus.STATE_CODE_CONNECTING && startListener != null) {
                    startListener.onFinished();
                }

                // Listeners are detached first so that the shutdown's own callbacks cannot
                // re-enter stop through defaultThreadListener.
                managementRunnable.setThreadListener(null);
                managementRunnable.setStatusListener(null);
                processRunnable.setThreadListener(null);

                boolean managementFinished = managementRunnable.isFinished();
                boolean processFinished = processRunnable.isFinished();

                if (!managementFinished) {

                    // stop takes the only permit first, so the second acquire blocks until
                    // exitListener.onFinished releases it after the management thread ends.
                    final Semaphore semaphore = new Semaphore(1);

                    OpenVpnThreadListener exitListener = new OpenVpnThreadListener() {

                        @Override
                        public void onError(Exception e) {
                            Logger.error(logTag, "Exception while disabling Open Vpn Thread! " + e.getMessage());
                        }

                        @Override
                        public void onFinished() {
                            Logger.debug(logTag, "Open Vpn Thread finished!");
                            semaphore.release();
                        }
                    };
                    managementRunnable.setThreadListener(exitListener);

                    semaphore.acquire();
                    Logger.debug(logTag, "disabling open vpn management thread...");
                    managementRunnable.stop();

                    semaphore.acquire();
                }

                if (!processFinished) {
                    Logger.debug(logTag, "destroying open vpn thread process...");
                    processRunnable.stop();
                }

                managementRunnable = null;
                processRunnable = null;

                Logger.debug(logTag, "Open Vpn is stopped!");
            }

        } catch (InterruptedException e) {
            Logger.error(logTag, "Exception while exiting open vpn!");
            e.printStackTrace();
        }

        // while waiting for network the disabled state is not set

        if (getStatus().getStatusCode() != OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK) {
            updateStatus(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_DISABLED));
        }
    }

    /**
     * Stores the status and forwards it to the external listener if one is set, with no locking.
     */
    @Override
    public void updateStatus(OpenVpnStatus status) {
        Logger.debug(logTag, "updateStatus " + status.toString());
        this.status = status;

        if (statusListener != null) {
            statusListener.onStatusChanged(status);
        }
    }

    /**
     * Receives status and thread events from both runnables while start waits, and hands back the
     * semaphore permit once an outcome is known.
     */
    class StartListener implements OpenVpnStatusChangedListener, OpenVpnThreadListener {

        private Semaphore semaphore = new Semaphore(1);
        private boolean started = false;
        private KSResponse error = null;
        /**
         * Makes release one-shot, so that connected followed by a thread exit returns only one
         * permit.
         */
        private boolean released = false;

        private void release() {

            if (!released) {
                semaphore.release();
                released = true;
            }
        }

        public Semaphore getSemaphore() {
            return semaphore;
        }

        public boolean isStarted() {
            return started;
        }

        public KSResponse getError() {
            return error;
        }

        /**
         * Errors are only forwarded and do not end the wait.
         */
        @Override
        public void onError(Exception e) {
            Logger.debug(logTag, "OpenVpnStartListener onError");

            if (threadListener != null)
                threadListener.onError(e);
        }

        @Override
        public void onFinished() {
            Logger.debug(logTag, "OpenVpnStartListener onFinished");

            // A thread that ends before connecting wakes start with started still false.
            release();

            if (threadListener != null)
                threadListener.onFinished();
        }

        @Override
        public void onStatusChanged(OpenVpnStatus status) {

            Logger.debug(logTag, "OpenVpnStartListener onStatusChanged " + status.getStatusCode());

            // Every status, including intermediate ones, is published so that progress is visible
            // during the wait.
            OpenVpnManagerImpl.this.updateStatus(status);

            switch (status.getStatusCode()) {
                case OpenVpnStatus.STATE_CODE_CONNECTED: {
                    started = true;
                    break;
                }

                case OpenVpnStatus.STATE_CODE_TUN_ERROR: {
                    Logger.error(logTag, "TUN Error while starting open vpn connection!");
                    error = new TransportResponse(KSResponse.VPNU_SERVICE_TUN_ERROR, "Tun is closed!");
                    break;
                }

                case OpenVpnStatus.STATE_CODE_PROXY_AUTH_FAILED: {
                    Logger.error(logTag, "Can not authenticate with proxy!");
                    error = new TransportResponse(KSResponse.VPNU_SERVICE_PROXY_AUTH_ERROR, "Can not authenticate with proxy!");
                    break;
                }

                case OpenVpnStatus.STATE_CODE_EXECUTABLES_NOT_LINKED: {
                    Logger.error(logTag, "Can not link executables!");
                    error = new TransportResponse(KSResponse.VPNU_SERVICE_EXECUTABLE_LINK_ERROR, "Can not link executables!");
                    break;
                }

                default: {
                    // Codes such as authorization or assign ip return before release, so start
                    // keeps waiting.
                    return;
                }
            }

            release();
        }
    }
}
