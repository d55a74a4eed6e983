/*
 * Keeps one shared VPN facade that builds on the common SDK facade. prepare() runs the base setup
 * first. It then initializes the shared VpnConfiguratorImpl and creates the servers and censorship
 * managers, all over the same request transport. When the app version differs from the one stored
 * earlier, it wipes the saved OpenVPN state and files. The getters return null until prepare() has
 * run.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.KSFacade;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.configurator.VpnConfiguratorImpl;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.impl.CensorshipManagerImpl;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.impl.ServersManagerImpl;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.services.VPNUCensorshipManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.services.VPNUServersManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;

import java.io.File;

/**
 * The {@code VPNUFacade} is a facade singleton class, which provides access to the VPN managers.
 * The {@code VPNUFacade} provides references to the next managers:
 * The {VPNUConfigurator}, The {VPNUServersManager}, The {VPNUCensorshipManager}.
 * <p>
 * Use the {@code prepare} to initialize common settings and create default managers instances.
 */

public class VPNUFacade extends KSFacade {

    /**
     * Preference holding the app version recorded by the last cleanup; comparing it with the
     * version passed to prepare() detects an upgrade or first run.
     */
    private static final String APP_VERSION_KEY = "APP_VERSION_PREF";

    /**
     * Files with these names are looked up directly under context.getFilesDir() during cleanup.
     */
    private static final String OPEN_VPN_EXECUTABLE_FILE_NAME = "miniopenvpn";
    private static final String OPEN_VPN_CONFIGURATION_FILE_NAME = "android.conf";
    private static final String OPEN_VPN_CONFIGURATION_INFO_FILENAME = "openVpnConfigurationInfo";
    /**
     * Same literal key VpnConfiguratorImpl uses to store the last server as JSON, so clearing it
     * here drops that saved server.
     */
    private static final String LAST_SERVER_PREF = "LAST_SERVER_PREF";

    private static VPNUFacade mInstance;

    private String packageName;

    private VPNUServersManager serversManager;
    private VPNUConfigurator vpnuConfigurator;
    private VPNUCensorshipManager censorshipManager;

    private VPNUFacade() {
    }

    /**
     * Stored version "1.2" and current "1.3": clears both preferences, deletes the binary and
     * config file, then saves "1.3", so the next prepare with "1.3" does nothing. With no stored
     * version, "-1" is compared instead, so a first run also cleans.
     */
    private void cleanOldExecutables(Context context, String currentVersion) {
        String oldVersion = SdkPreferences.getInstance().getStringPreference(APP_VERSION_KEY);
        if (oldVersion == null) {
            oldVersion = "-1";
        }

        if (!oldVersion.equals(currentVersion)) {
            // clean old executables
            SdkPreferences.getInstance().clearPreference(OPEN_VPN_CONFIGURATION_INFO_FILENAME);
            SdkPreferences.getInstance().clearPreference(LAST_SERVER_PREF);
            // File.delete() just returns false when the file does not exist, so missing files do
            // not stop the cleanup.
            File vpnBinaryFile = new File(context.getFilesDir().getAbsolutePath() + "/" + OPEN_VPN_EXECUTABLE_FILE_NAME);
            boolean isVpnBinaryDeleted = vpnBinaryFile.delete();
            if (isVpnBinaryDeleted) {
                vpnBinaryFile.getAbsoluteFile().delete();
            }
            File configFile = new File(context.getFilesDir().getAbsolutePath() + "/" + OPEN_VPN_CONFIGURATION_FILE_NAME);
            boolean isConfDeleted = configFile.delete();
            if (isConfDeleted) {
                configFile.getAbsoluteFile().delete();
            }
            // Written only inside the branch, so the stored version changes only when it differed.
            SdkPreferences.getInstance().saveStringPreference(APP_VERSION_KEY, currentVersion);
        }
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized VPNUFacade getInstance() {
        if (mInstance == null) {
            mInstance = new VPNUFacade();
        }
        return mInstance;
    }

    public VPNUCensorshipManager getCensorshipManager() {
        return censorshipManager;
    }

    public String getPackageName() {
        return packageName;
    }

    public VPNUServersManager getServersManager() {
        return serversManager;
    }

    public VPNUConfigurator getVpnuConfigurator() {
        return vpnuConfigurator;
    }

    @Override
    public void prepare(Context context, String appKey, String secretKey, String appVersion) {
        // Base preparation comes first because each manager below is handed getRequestTransport().
        super.prepare(context, appKey, secretKey, appVersion);
        // The configurator is a process-wide singleton, so calling prepare again re-runs init on
        // it, replacing its config cache and resetting its flags.
        VpnConfiguratorImpl vpnConfigurator = VpnConfiguratorImpl.getInstance();
        vpnConfigurator.init(context, getRequestTransport());
        vpnuConfigurator = vpnConfigurator;
        serversManager = new ServersManagerImpl(getRequestTransport());
        censorshipManager = new CensorshipManagerImpl(getRequestTransport());
        cleanOldExecutables(context, appVersion);
        // Read last, so getPackageName() returns null until prepare() completes.
        packageName = context.getApplicationContext().getPackageName();
    }
}
