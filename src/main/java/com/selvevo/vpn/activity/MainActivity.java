/*
 * Start screen that routes by stored login: with no credentials in VPNUAsyncFacade it opens
 * LoginActivity, otherwise SplashScreenActivity. It is not finished, so it stays beneath them.
 */
package com.selvevo.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selvevo.vpn.R;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        if (!VPNUAsyncFacade.getInstance().hasCredentials()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            startActivity(new Intent(this, SplashScreenActivity.class));
        }
    }
}
