package com.dordezo.androidkeepsolidcommon.commonsdk.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;

/**
 * Base of the SDK's dialog activity. AsyncDialogsManager launches it with
 * LAUNCH_INTENT_ACTION and the dialog kind; it shows that dialog and sends the user's answer back
 * exactly once. Closing the window without an answer counts as refused.
 */
public abstract class DialogActivity extends Activity {
    private static final String LOG_TAG = "DialogActivity";

    public static final String LAUNCH_INTENT_ACTION = "com.dordezo.androidkeepsolidcommon.commonsdk.dialogs.LAUNCH";

    private static final int VPN_PERMISSION_REQUEST_CODE = 1001;

    /**
     * Dialogs the SDK can ask for.
     */
    public enum DIALOG {
        TUN_ERROR,
        OBTAIN_LAUNCH_VPN_PERMISSION,
    }

    private ResultReceiver resultReceiver;
    private String dialogName;
    private boolean answered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resultReceiver = getIntent().getParcelableExtra(AsyncDialogsManager.RESULT_RECEIVER_EXTRA_KEY);
        dialogName = getIntent().getStringExtra(AsyncDialogsManager.DIALOG_EXTRA_KEY);
        Logger.debug(LOG_TAG, "onCreate dialog " + dialogName);

        if (DIALOG.TUN_ERROR.name().equals(dialogName)) {
            showNoTunDriverDialog();
        } else if (DIALOG.OBTAIN_LAUNCH_VPN_PERMISSION.name().equals(dialogName)) {
            requestVpnPermission();
        } else {
            Logger.error(LOG_TAG, "Unknown dialog " + dialogName);
            closeWindow();
        }
    }

    /**
     * Tells the user that the TUN interface could not be opened. The subclass calls
     * onTunDriverDialogDismissed and closeWindow when the dialog goes away.
     */
    protected abstract void showNoTunDriverDialog();

    protected void onTunDriverDialogDismissed() {
        Logger.debug(LOG_TAG, "onTunDriverDialogDismissed");
        sendAnswer(true);
    }

    protected void closeWindow() {
        Logger.debug(LOG_TAG, "closeWindow");
        finish();
    }

    /**
     * The system's consent screen is shown only when VpnService.prepare returns an intent; a null
     * intent means the app already holds the permission.
     */
    private void requestVpnPermission() {
        Intent prepareIntent = VpnService.prepare(getApplicationContext());
        if (prepareIntent == null) {
            Logger.debug(LOG_TAG, "vpn permission already obtained");
            sendAnswer(true);
            closeWindow();
            return;
        }
        Logger.debug(LOG_TAG, "requesting vpn permission...");
        startActivityForResult(prepareIntent, VPN_PERMISSION_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_PERMISSION_REQUEST_CODE) {
            Logger.debug(LOG_TAG, "vpn permission result " + resultCode);
            sendAnswer(resultCode == RESULT_OK);
            closeWindow();
        }
    }

    @Override
    protected void onDestroy() {
        // A window finished without an answer releases the waiting caller as refused.
        if (isFinishing()) {
            sendAnswer(false);
        }
        super.onDestroy();
    }

    /**
     * Only the first answer is sent. An accepted answer carries the dialog kind, so it is non-null
     * for the caller; a refused one carries nothing.
     */
    private void sendAnswer(boolean accepted) {
        if (answered || resultReceiver == null) {
            return;
        }
        answered = true;
        if (accepted) {
            Bundle result = new Bundle();
            result.putString(AsyncDialogsManager.DIALOG_EXTRA_KEY, dialogName);
            resultReceiver.send(AsyncDialogsManager.RESULT_ACCEPTED, result);
        } else {
            resultReceiver.send(AsyncDialogsManager.RESULT_REFUSED, null);
        }
    }
}
