/*
 * Dialog activity that shows the dialog_activity layout and, when asked, a no-TUN-driver alert.
 * Closing that alert by its Close button or by cancelling calls onTunDriverDialogDismissed, and
 * every dismissal then ends in closeWindow, so the window goes away together with the alert.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.dordezo.androidkeepsolidcommon.R;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.utils.DialogBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.dialogs.DialogActivity;

public class KSDefaultDialogActivity extends DialogActivity {
    private static final String LOG_TAG = "KSDefaultDialogActivity";

    public static final String LAUNCH_INTENT_ACTION = DialogActivity.LAUNCH_INTENT_ACTION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_activity);
    }

    @Override
    protected void showNoTunDriverDialog() {
        // The themed wrapper gives the alert the Holo light dialog look without an action bar,
        // independent of the activity's own theme.
        DialogBuilder dialog = new DialogBuilder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
        dialog.setTitle(getResources().getString(R.string.S_NO_TUN_DRIVER_TITLE));
        dialog.setMessage(getResources().getString(R.string.S_PLEASE_REBOOT));
        dialog.setNegativeButton(getResources().getString(R.string.S_CLOSE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onTunDriverDialogDismissed();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                onTunDriverDialogDismissed();
            }
        });

        AlertDialog alertDialog = dialog.create();
        // Set on the created AlertDialog so that any dismissal, including those from the two
        // handlers above, leads to closeWindow.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                closeWindow();
            }
        });
        // Cancelable so that the back key triggers the cancel listener above.
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
}
