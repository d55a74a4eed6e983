/*
 * Gives subclass activities a short toast alert and one shared spinner progress dialog. Each UI
 * change is posted through runOnUiThread, so network callbacks on other threads may call these
 * methods. showProgress builds the dialog into pDialog or, if one is already showing, only swaps
 * its message. hideProgress dismisses it and clears the field, so each showProgress should be
 * paired with one hideProgress.
 */
package com.selvevo.vpn.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.selvevo.vpn.R;

public class BaseActivity extends AppCompatActivity {
    /**
     * The single progress dialog of this activity; null when none has been created, or after
     * hideProgress dismissed it.
     */
    private ProgressDialog pDialog;

    protected void showAlert(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this, R.style.ProgressDialog);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Shifts the dialog window 10 pixels along y from where its gravity places it.
        layoutParams.y += 10;
        dialog.getWindow().setAttributes(layoutParams);
        return dialog;
    }

    public void showProgress(final boolean cancelable, final String message, final DialogInterface.OnDismissListener onDismissListener) {
        // Only the visible state decides here: a dialog that was built but never shown, or was
        // already dismissed, is replaced by a new one.
        if (this.pDialog == null || !this.pDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.this.pDialog = BaseActivity.this.createProgressDialog();
                    // The no-title window feature has to be requested before the dialog is shown.
                    BaseActivity.this.pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    BaseActivity.this.pDialog.setCancelable(cancelable);
                    BaseActivity.this.pDialog.setMessage(message);
                    if (onDismissListener != null) {
                        BaseActivity.this.pDialog.setOnDismissListener(onDismissListener);
                    }
                    // If the activity is finishing, the new dialog stays in pDialog but is not
                    // shown, so the next call builds another.
                    if (!BaseActivity.this.isFinishing()) {
                        BaseActivity.this.pDialog.show();
                    }
                }
            });
        } else {
            // A dialog is already visible: only update its text
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.this.pDialog.setMessage(message);
                }
            });
        }
    }

    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseActivity.this.pDialog != null && BaseActivity.this.pDialog.isShowing()) {
                    BaseActivity.this.pDialog.dismiss();
                    BaseActivity.this.pDialog = null;
                }
            }
        });
    }
}
