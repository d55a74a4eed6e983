/*
 * Broadcast receiver that tracks OpenVPN state changes and runs a repeating watchdog alarm that
 * checks the VPN service. onReceive dispatches on the intent action. Status broadcasts are
 * forwarded as STATUS_NOTIFICATION_ACTION only when the code differs from the last one persisted
 * in SdkPreferences. Enable and disable actions start or stop an alarm that sends
 * WATCH_DOG_GET_STATUS_ACTION back to this receiver; each tick adapts the interval to the screen
 * state and asks VpnServiceConnection to recover the service if it is not available. The watchdog
 * flag is persisted so that a boot-completed broadcast can restart the alarm, and context comes
 * from the latest onReceive, so the public methods need onReceive to have run first.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;

import java.util.Timer;
import java.util.TimerTask;

public class VPNUStateController extends BroadcastReceiver {

    private static final String LOG_TAG = VPNUStateController.class.getSimpleName();
    private static final String STATE_CONTROLLER_LAST_STATUS_CODE_PREF = "STATE_CONTROLLER_LAST_STATUS_CODE_PREF";
    private static final String WATCHDOG_ENABLED_PREFERENCE = "WATCHDOG_ENABLED_PREFERENCE";

    /**
     * Delay in milliseconds before the check triggered by
     * CHECK_SERVICE_CONNECTION_BROADCAST_ACTION.
     */
    private static final long CHECK_VPN_CONNECTION_DELAY = 3000;

    private static final String WATCH_DOG_GET_STATUS_ACTION = "dordezo.com.androidvpnunlimitedsdk.vpn.controllers.VPNUStateController.WATCH_DOG_GET_STATUS_ACTION";
    private static final int WATCH_DOG_REQUEST_CODE = 1001;
    /**
     * Alarm period is 20 s while the screen is interactive and 120 s when it is not.
     */
    private static final long WATCH_DOG_SCREEN_ON_REFRESH_INTERVAL = 20_000;
    private static final long WATCH_DOG_SCREEN_OFF_REFRESH_INTERVAL = 120_000;

    private Context context;

    /**
     * Static, so the current interval is shared by every receiver instance in the process, since
     * Android usually creates a new receiver for each broadcast. It starts at the screen-on value.
     */
    private static long WATCH_DOG_REFRESH_INTERVAL = WATCH_DOG_SCREEN_ON_REFRESH_INTERVAL;


    public VPNUStateController() {
        super();
    }

    /**
     * Detects the alarm by asking for an existing PendingIntent with FLAG_NO_CREATE, which returns
     * null when none matches this component, action and request code.
     */
    public boolean isWatchDogAlarmEnabled() {
        Intent checkIntent = new Intent(context, VPNUStateController.class);
        checkIntent.setAction(WATCH_DOG_GET_STATUS_ACTION);
        return PendingIntent.getBroadcast(context, WATCH_DOG_REQUEST_CODE, checkIntent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Persisted intent to run the watchdog, kept apart from whether the alarm currently exists.
     */
    public boolean isWatchDogEnabled() {
        return SdkPreferences.getInstance().getBooleanPreference(WATCHDOG_ENABLED_PREFERENCE);
    }

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        Logger.verbose(LOG_TAG, "onReceive");
        this.context = context;
        String action = receivedIntent.getAction();

        if (!TextUtils.isEmpty(action)) {
            if (action.equals(OpenVpnService.OPEN_VPN_STATE_BROADCAST_ACTION)) {
                Logger.debug(LOG_TAG, "Open vpn status report received");
                // The default of 0 marks a missing extra, and such broadcasts are ignored.
                int extraStatusCode = receivedIntent.getIntExtra(OpenVpnService.OPEN_VPN_STATE_BROADCAST_STATUS_KEY, 0);

                if (extraStatusCode != 0) {
                    handleStatus(new OpenVpnStatus(extraStatusCode));
                }

            } else if (action.equals(WATCH_DOG_GET_STATUS_ACTION)) {
                Logger.debug(LOG_TAG, "Watch dog status request received");
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn;

                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    isScreenOn = pm.isInteractive();
                }else{
                    //noinspection deprecation
                    isScreenOn = pm.isScreenOn();
                }
                // The alarm is rebuilt only when the screen state changes. For example, if the
                // screen goes off while the interval is 20000, it becomes 120000 and the alarm is
                // replaced. Later ticks with the screen still off leave the alarm alone.
                if (isScreenOn && WATCH_DOG_REFRESH_INTERVAL != WATCH_DOG_SCREEN_ON_REFRESH_INTERVAL) {
                    Logger.debug(LOG_TAG, "Decreasing refresh interval to active mode.");
                    WATCH_DOG_REFRESH_INTERVAL = WATCH_DOG_SCREEN_ON_REFRESH_INTERVAL;
                    startServiceWatchdog();
                } else if(!isScreenOn && WATCH_DOG_REFRESH_INTERVAL != WATCH_DOG_SCREEN_OFF_REFRESH_INTERVAL){
                    Logger.debug(LOG_TAG, "Extending refresh interval to sleep mode.");
                    WATCH_DOG_REFRESH_INTERVAL = WATCH_DOG_SCREEN_OFF_REFRESH_INTERVAL;
                    startServiceWatchdog();
                }

                // The service check runs on every tick, whether or not the interval changed.
                checkServiceStatus();

            } else if (action.equals(OpenVpnService.ENABLE_VPN_CONNECTION_BROADCAST_ACTION)) {
                Logger.debug(LOG_TAG, "Vpn connection is enabled");
                startServiceWatchdog();

            } else if (action.equals(OpenVpnService.DISABLE_VPN_CONNECTION_BROADCAST_ACTION)){
                Logger.debug(LOG_TAG, "Vpn connection is disabled");
                stopServiceWatchdog();

            } else if (action.equals(OpenVpnService.CHECK_SERVICE_CONNECTION_BROADCAST_ACTION)) {
                Logger.debug(LOG_TAG, "Check service connection");

                // Each broadcast gets a one-shot Timer, and the task cancels its own timer after
                // running so the timer thread ends.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        checkServiceStatus();
                        timer.cancel();
                    }
                }, CHECK_VPN_CONNECTION_DELAY);

            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                Logger.debug(LOG_TAG, "boot completed!");
                // Restarts only if a previous startServiceWatchdog left the persisted flag true,
                // since stopServiceWatchdog clears it.
                if (isWatchDogEnabled()){
                    startServiceWatchdog();
                }
            }
        }

    }

    /**
     * Stopping first clears the flag, so the flag must be set to true afterwards. The alarm fires
     * immediately and then repeats at the current interval. The RTC type does not wake a sleeping
     * device.
     */
    public synchronized void startServiceWatchdog() {
        if (isWatchDogAlarmEnabled()) {
            stopServiceWatchdog();
        }

        Logger.debug(LOG_TAG, "Start Watchdog");
        SdkPreferences.getInstance().saveBooleanPreference(WATCHDOG_ENABLED_PREFERENCE, true);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent checkIntent = new Intent(context, VPNUStateController.class);
        checkIntent.setAction(WATCH_DOG_GET_STATUS_ACTION);
        PendingIntent pendingCheckIntent = PendingIntent.getBroadcast(context, WATCH_DOG_REQUEST_CODE, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Logger.debug(LOG_TAG, "Set watchdog repeating to " + WATCH_DOG_REFRESH_INTERVAL);
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), WATCH_DOG_REFRESH_INTERVAL, pendingCheckIntent);
    }

    /**
     * Returns early when no alarm exists, so the persisted flag is only cleared when an alarm was
     * found. Cancelling works by rebuilding a PendingIntent that matches the scheduled one.
     */
    public synchronized void stopServiceWatchdog() {
        if (!isWatchDogAlarmEnabled()){
            Logger.debug(LOG_TAG, "Watch dog has been already stopped!");
            return;
        }

        Logger.debug(LOG_TAG, "Stop Watchdog");
        SdkPreferences.getInstance().saveBooleanPreference(WATCHDOG_ENABLED_PREFERENCE, false);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent checkIntent = new Intent(context, VPNUStateController.class);
        checkIntent.setAction(WATCH_DOG_GET_STATUS_ACTION);
        PendingIntent pendingCheckIntent = PendingIntent.getBroadcast(context, WATCH_DOG_REQUEST_CODE, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingCheckIntent);
    }

    /**
     * Compares against the persisted last code, so repeats are suppressed across receiver
     * instances. For example, codes 2, 2, 3 produce broadcasts only for 2 and 3.
     */
    private void handleStatus(OpenVpnStatus status) {
        Logger.debug(LOG_TAG, "handleStatus " + status.toString());
        int statusCode = status.getStatusCode();

        if (statusCode != getLastStateCode()) {
            setLastStateCode(statusCode);
            Intent intent = new Intent(VPNUConfigurator.STATUS_NOTIFICATION_ACTION);
            intent.putExtra(VPNUConfigurator.STATUS_KEY, statusCode);
            context.sendBroadcast(intent);
        } else {
            Logger.verbose(LOG_TAG, "Skip notification, reason: same status code");
        }
    }

    private int getLastStateCode() {
        return SdkPreferences.getInstance().getIntPreference(STATE_CONTROLLER_LAST_STATUS_CODE_PREF);
    }

    private void setLastStateCode(int code) {
        SdkPreferences.getInstance().saveIntPreference(STATE_CONTROLLER_LAST_STATUS_CODE_PREF, code);
    }

    /**
     * Asks VpnServiceConnection whether the service is available and triggers recoverService when
     * it is not. Both outcomes only log otherwise.
     */
    public void checkServiceStatus() {
        Logger.debug(LOG_TAG, "checkServiceStatus");
        if (VpnServiceConnection.getInstance().isServiceAvailable(context)) {
            Logger.error(LOG_TAG, "Service detected!");

        } else {
            Logger.error(LOG_TAG,"Service not detected!");
            VpnServiceConnection.getInstance().recoverService(context);
        }
    }
}
