/*
 * Sign-in screen that sends the email and password fields through VPNUAsyncFacade.authorizeAsync.
 * Success opens SplashScreenActivity, and failure shows the error as a toast. The Done key on
 * either field and the enter button both go to authorize, and the authorizationInProgress flag
 * stops a second request until the first one answers. Forgot-password sends the typed email to
 * recoverPassword and confirms with a Snackbar, while the new-user button opens
 * RegistrationActivity.
 */
package com.selvevo.vpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevo.vpn.R;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;

public class LoginActivity extends BaseActivity {
    private EditText mEmail;
    private EditText mPassword;
    private RelativeLayout mRelativeLayout;
    /**
     * Set before the request and cleared in both listener methods; while it is true, further
     * authorize calls do nothing.
     */
    private boolean authorizationInProgress = false;
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false in both branches leaves the action unconsumed, so the keyboard's
            // default handling for the key still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                LoginActivity.this.authorize();
                return false;
            }
            return false;
        }
    };
    private View.OnClickListener mNavigationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginActivity.this.finish();
        }
    };
    private View.OnClickListener mConfirmOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginActivity.this.authorize();
        }
    };
    private View.OnClickListener mForgotPassOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginActivity.this.onForgotPassword();
        }
    };
    private View.OnClickListener mNewUserOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginActivity.this.startRegistrationScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_activity);
        initView();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this.mNavigationOnClickListener);
        findViewById(R.id.enter_btn).setOnClickListener(this.mConfirmOnClickListener);
        findViewById(R.id.btn_forgot_pass).setOnClickListener(this.mForgotPassOnClickListener);
        findViewById(R.id.btn_new_ks_id).setOnClickListener(this.mNewUserOnClickListener);
        this.mRelativeLayout = findViewById(R.id.log_in_activity_container);
        this.mEmail = findViewById(R.id.login_input);
        this.mPassword = findViewById(R.id.password_input);
        this.mEmail.setOnEditorActionListener(this.mOnEditorActionListener);
        this.mPassword.setOnEditorActionListener(this.mOnEditorActionListener);
    }

    private void authorize() {
        if (!this.authorizationInProgress) {
            this.authorizationInProgress = true;
            hideKeyboard();
            // Not cancelable, so the user cannot dismiss the spinner while the credentials are
            // being checked.
            showProgress(false, null, null);
            VPNUAsyncFacade.getInstance().authorizeAsync(this.mEmail.getText().toString(), this.mPassword.getText().toString(), new VPNUAsyncFacade.AsyncOperationListener<KSAccountUserInfo>() {
                @Override
                public void onCompleted(KSAccountUserInfo info) {
                    // The flag is reset after hideProgress is posted, so a later Done or button
                    // press may start a new attempt.
                    LoginActivity.this.hideProgress();
                    LoginActivity.this.authorizationInProgress = false;
                    // This activity is not finished, so backing out of the splash screen returns
                    // to the filled-in form.
                    LoginActivity.this.startLoadingScreen();
                }

                @Override
                public void onException(KSException exception) {
                    LoginActivity.this.hideProgress();
                    LoginActivity.this.authorizationInProgress = false;
                    // showAlert posts the exception's localized message as a toast on the UI
                    // thread.
                    LoginActivity.this.showAlert(exception.getLocalizedMessage());
                }
            });
        }
    }

    private void onForgotPassword() {
        hideKeyboard();
        // This dialog is cancelable and there is no in-progress flag, so each press sends its own
        // recovery request.
        showProgress(true, null, null);
        // The email is passed exactly as typed; an empty field is sent as an empty string.
        VPNUAsyncFacade.getInstance().recoverPassword(this.mEmail.getText().toString(), new VPNUAsyncFacade.AsyncOperationListener<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                LoginActivity.this.hideProgress();
                // The listener may run off the UI thread, so the Snackbar is posted there; it
                // reads the email field again when shown, not the value that was sent.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(LoginActivity.this.mRelativeLayout, String.format("Password recovery letter was sent to email %s", LoginActivity.this.mEmail.getText().toString()), Snackbar.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onException(KSException exception) {
                LoginActivity.this.hideProgress();
                LoginActivity.this.showAlert(exception.getLocalizedMessage());
            }
        });
    }

    private void startLoadingScreen() {
        startActivity(new Intent(this, SplashScreenActivity.class));
    }

    private void startRegistrationScreen() {
        startActivity(new Intent(this, RegistrationActivity.class));
    }

    /**
     * Asks the input method manager to hide the soft keyboard for the window token of each of the
     * two fields, whichever one had focus.
     */
    private void hideKeyboard() {
        EditText[] editTexts = {this.mEmail, this.mPassword};
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        for (EditText editText : editTexts) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
