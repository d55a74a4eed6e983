package com.selvevo.vpn;

import android.app.Application;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.selvevo.vpn.utils.PreferencesManager;

/**
 * Starts the SDK before any screen: the app's preferences, then the SDK facade with the
 * application id, secret and version from the app's resources, then the async facade the screens
 * use.
 */
public class VpnApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesManager.getInstance().init(this);
        VPNUFacade.getInstance().prepare(this, getString(R.string.vpnu_app_id),
                getString(R.string.vpnu_app_secret), getString(R.string.vpnu_app_version));
        VPNUAsyncFacade.getInstance().init(this);
    }
}
