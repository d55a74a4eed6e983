/*
 * Collects an e-mail, a password and its confirmation, checks them locally, and only then sends an
 * asynchronous registration through the shared VPN facade. initView wires the register button and
 * the toolbar's up arrow. Each failed check shows a snackbar and returns early. A flag blocks a
 * second request until the first one fails. On success the user goes to the splash screen; on
 * failure an alert shows the error message.
 */
package com.selvevo.vpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.selvevo.vpn.R;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationActivity extends BaseActivity {

	public static final Pattern VALID_EMAIL_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,255}$", Pattern.CASE_INSENSITIVE);
	private static final int MIN_PASS_LENGTH = 6;

	/**
	 * Set just before the request goes out and cleared only in onException, so taps during the
	 * request or after it succeeds are ignored.
	 */
	private boolean authorizationInProgress = false;
	private EditText mEmail, mPassword, mConfirmPassword;
	private RelativeLayout mRelativeLayout;

	private View.OnClickListener navigationOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLoginScreen();
		}
	};

	private View.OnClickListener mConfirmOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			registerDordeZo();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_activity);
		initView();
	}

	private void initView() {
		Toolbar toolbar = findViewById(R.id.reg_toolbar);
		toolbar.setTitle(getResources().getString(R.string.S_NEW_KS_ID));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(navigationOnClickListener);

		mRelativeLayout = findViewById(R.id.reg_activity_container);
		mEmail = findViewById(R.id.reg_login_input);
		mPassword = findViewById(R.id.reg_password_input);
		mConfirmPassword = findViewById(R.id.confirm_password_input);
		Button btnRegister = findViewById(R.id.register_btn);
		btnRegister.setOnClickListener(mConfirmOnClickListener);
	}

	private void registerDordeZo() {
		if (authorizationInProgress) {
			return;
		}

		String login = mEmail.getText().toString();
		String password = mPassword.getText().toString();
		String confirmPassword = mConfirmPassword.getText().toString();

		// Checks run in the order e-mail, length, confirmation, and only the first failure is
		// reported.
		if (login.length() == 0 || !isEmailValid(login)) {
			hideKeyboard();
			showInfoSnackBar("Invalid e-mail!");
			return;
		}

		// A 5-character password fails here. Both password fields are cleared so they are retyped
		// together, while the e-mail is kept.
		if (password.length() < MIN_PASS_LENGTH) {
			hideKeyboard();
			showInfoSnackBar("Password is too short!");
			mPassword.setText("");
			mConfirmPassword.setText("");
			return;
		}

		if (!confirmPassword.equals(password)) {
			hideKeyboard();
			showInfoSnackBar("Invalid password confirmation!");
			mPassword.setText("");
			mConfirmPassword.setText("");
			return;
		}

		// Set before the call so that a second tap while the request is pending returns at the top
		// of this method.
		authorizationInProgress = true;
		showProgress(false, null, null);

		// showInfoSnackBar posts its work with runOnUiThread, so these callbacks can call it
		// whatever thread they run on.
		VPNUAsyncFacade.getInstance().registerAsync(login, password, new VPNUAsyncFacade.AsyncOperationListener<KSAccountUserInfo>() {
			@Override
			public void onCompleted(KSAccountUserInfo result) {
				hideProgress();
				showInfoSnackBar("Registration successful!");
				showSplashScreen();
			}

			@Override
			public void onException(KSException e) {
				hideProgress();
				authorizationInProgress = false;
				showAlert(e.getLocalizedMessage());
			}
		});
	}


	private boolean isEmailValid(String email) {
		Matcher matcher = VALID_EMAIL_REGEX.matcher(email);
		return matcher.matches();
	}

	private void showLoginScreen() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	private void showSplashScreen() {
		Intent intent = new Intent(this, SplashScreenActivity.class);
		startActivity(intent);
	}

	private void hideKeyboard() {
		// The keyboard is hidden for the window token of each of the three inputs, whichever one
		// has focus.
		EditText[] editTexts = {mEmail, mPassword, mConfirmPassword};
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		for (EditText editText : editTexts) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	private void showInfoSnackBar(final String message){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Snackbar.make(mRelativeLayout, message, Snackbar.LENGTH_SHORT).show();
			}
		});
	}
}
