/*
 * Keeps one process-wide VPN configuration and the files behind it in the app's private files
 * directory: a generated client config text file, a native client executable copied from assets, a
 * management socket path, and a JSON file describing the configuration. prepareConfiguration
 * writes the text file and executable, then caches the JSON. getConfiguration rebuilds the
 * in-memory object from that JSON on first use, but only while the text file still exists. The
 * enable and disable methods flip a flag and rewrite the JSON. init must be called with a Context
 * first, since every path, asset and permission call goes through it.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.support.annotation.NonNull;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.dialogs.AsyncDialogsManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.dialogs.DialogActivity;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.TransportResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SwitchFlag;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnConfigurationManager {

    private static final String TAG = "VpnConfigurationManager";

    private static final String MANAGEMENT_SOCKET_NAME = "VPNUOpenVpnMGMSocket";
    private static final String CONFIG_FILE_NAME = "android.conf";
    private static final String EXEC_FILE_NAME = "miniopenvpn";
    private static final String OPEN_VPN_CONFIG_INFO = "openVpnConfigurationInfo";

    /**
     * In-memory current configuration. It is null until prepared or lazily loaded from the JSON
     * file, and reset by removeConfiguration.
     */
    private OpenVpnConfiguration configuration;

    /**
     * Set by init. Path, asset and permission methods all dereference it, so calling them before
     * init throws a NullPointerException.
     */
    private Context context;

    private static VpnConfigurationManager instance;

    private VpnConfigurationManager() {
    }

    /**
     * Lazy singleton guarded by the class lock. The one instance is shared by all callers, and so
     * are its cached configuration and context.
     */
    public synchronized static VpnConfigurationManager getInstance() {
        if (instance == null) {
            instance = new VpnConfigurationManager();
        }
        return instance;
    }

    public void init(Context context) {
        Logger.debug(TAG, "init");
        this.context = context;
    }

    /**
     * Enables the flag when showDialog returns a non-null result, and disables it when it returns
     * null or is interrupted. requestSystemPermission depends on one of these being called to
     * release its semaphore.
     */
    protected void showPermissionDialog(final SwitchFlag permissionFlag) {
        Logger.debug(TAG, "showObtainSystemPermissionDialog");
        try {
            if (AsyncDialogsManager.showDialog(context, DialogActivity.DIALOG.OBTAIN_LAUNCH_VPN_PERMISSION) != null) {
                permissionFlag.enable();
            } else {
                permissionFlag.disable();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            permissionFlag.disable();
        }
    }

    /**
     * Swallows KSException and reports false. The check goes through getConfiguration, so it may
     * load a saved configuration into the field as a side effect.
     */
    public boolean hasConfiguration() {
        try {
            return getConfiguration() != null;
        } catch (KSException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A non-null field is returned as is. Otherwise the saved JSON is tried. hasSavedConfiguration
     * already runs a full load, so this branch reads and parses the JSON a second time before
     * storing the result. The method can still return null when nothing usable is saved.
     */
    public OpenVpnConfiguration getConfiguration() throws KSException {
        if (configuration == null) {
            Logger.debug(TAG, "Current configuration is not set, looking for saved one...");
            if (hasSavedConfiguration()) {
                configuration = loadSavedConfiguration();
            }
        }
        return configuration;
    }

    /**
     * Clears the preference entry and deletes the config text file before dropping the in-memory
     * copy.
     */
    public void removeConfiguration() {
        Logger.debug(TAG, "Remove current configuration");
        clearCachedConfiguration();
        configuration = null;
    }

    public void enableConfiguration() throws KSException {
        if (!hasConfiguration()) {
            throw new KSException(new TransportResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "configuration not found!"));
        }
        // hasConfiguration has loaded the field if it was empty, so it is non-null here. The flag
        // change is persisted by rewriting the JSON file.
        configuration.setEnabled(true);
        cacheConfiguration(configuration);
    }

    public void disableConfiguration() throws KSException {
        if (!hasConfiguration()) {
            throw new KSException(new TransportResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "configuration not found!"));
        }
        configuration.setEnabled(false);
        cacheConfiguration(configuration);
    }

    /**
     * Reads the whole file as UTF-8, re-joining lines with newlines, and parses the text as one
     * JSON object. A missing file, a read error and a parse error all give null, so callers cannot
     * tell absence from damage.
     */
    private JSONObject readConfigurationFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Logger.debug(TAG, "Configuration info does not exists!");
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            isr.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Logger.error(TAG, "Error while reading configuration info! " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Serializes the configuration through toJson and overwrites the JSON info file. JSON or IO
     * failures become a KSException with the not-configured code.
     */
    private void cacheConfiguration(OpenVpnConfiguration configuration) throws KSException {
        try {
            JSONObject jsonObject = configuration.toJson();
            writeJsonFile(jsonObject, getConfigInfoPath());
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            throw new KSException(new TransportResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "Error while caching configuration! " + e.getMessage()));
        }
    }

    private void writeConfigFile(String configContent, String configFilePath) throws IOException {
        Logger.debug(TAG, "writeConfiguration " + configContent);
        // FileWriter truncates an existing file, so each call fully replaces the previous config
        // text.
        FileWriter fileWriter = new FileWriter(configFilePath);
        fileWriter.write(configContent);
        fileWriter.flush();
        fileWriter.close();
    }

    private void writeJsonFile(JSONObject json, String configInfoPath) throws IOException {
        FileWriter fileWriter = new FileWriter(configInfoPath);
        fileWriter.write(json.toString());
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * Builds the config text and writes it to the fixed config path, returning that path so
     * prepareConfiguration can store it in the configuration.
     */
    private String writeOpenVpnConfigFile(OpenVpnConfig config) throws KSException {
        String configText = buildConfigContent(config);

        String path = getConfigFilePath();

        try {
            writeConfigFile(configText, path);
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            String error = "Unexpected error while writing open vpn config!" + e.getMessage();
            Logger.error(TAG, error);
            throw new KSException(new TransportResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, error));
        }
    }

    /**
     * Copies the client binary from assets to outFilePath and marks it executable. The asset name
     * is a prefix picked by API level plus the device ABI. For example, on API 21 with primary ABI
     * arm64-v8a, the asset pievpn.arm64-v8a is tried first.
     */
    private void saveOpenVpnExecutable(String outFilePath) throws KSException {
        Logger.debug(TAG, "saveOpenVpnExecutable");
        File outFile = new File(outFilePath);

        String fileNamePrefix = "nopievpn.";
        if (android.os.Build.VERSION.SDK_INT >= 20) {
            fileNamePrefix = "pievpn.";
        }

        InputStream inputStream = null;

        try {
            try {
                // A missing primary-ABI asset is caught here so the secondary ABI can be tried. If
                // that one is missing too, its FileNotFoundException reaches the outer IOException
                // handler.
                inputStream = context.getAssets().open(fileNamePrefix + Build.CPU_ABI);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Fall back to the secondary ABI when no binary exists for the primary one
            if (inputStream == null) {
                inputStream = context.getAssets().open(fileNamePrefix + Build.CPU_ABI2);
            }

            // try-with-resources closes both streams even if copying fails. The loop copies
            // 4096-byte chunks until read returns no more bytes.
            try (InputStream in = inputStream; FileOutputStream out = new FileOutputStream(outFile)) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

            // setExecutable returns false when the permission change fails. The copied file cannot
            // be run in that case, so the method reports not-configured.
            if (!outFile.setExecutable(true)) {
                Logger.error(TAG, "Can not set open vpn file to executable mode!");
                throw new KSException(new TransportResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "Can not set open vpn file to executable mode!"));
            }

        } catch (IOException e) {
            String error = "Unexpected error while writing open vpn executable!" + e.getMessage();
            Logger.error(TAG, error);
            throw new KSException(new TransportResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, error));
        }
    }

    /**
     * Assembles the client config in this order: management directives pointing at the Unix socket
     * under the files dir, a fixed block of client options, the server-supplied text from
     * config.getConfig(), then trailing buffer and verbosity options. The server text is appended
     * with no separator, so the next directive starts on its own line only if that text ends with
     * a newline. When "proto tcp" appears nowhere in the result, as with a server block using
     * "proto udp", explicit-exit-notify 1 is added.
     */
    @NonNull
    private String buildConfigContent(OpenVpnConfig config) {
        Logger.debug(TAG, "configuration.getConfig() " + config.getConfig());
        String conf = "";

        conf += "# Enables connection to GUI\n";
        conf += "management ";
        conf += getManagementSocketPath();
        conf += " unix\n";
        conf += "management-client\n";
        conf += "management-query-passwords\n";
        conf += "management-hold\n\n";

        conf += "machine-readable-output\n";

        conf += "client\n" +
                "dev tun\n" +
                "persist-tun\n" +
                "persist-key\n" +
                "ping 20\n" +
                "ping-restart 600\n" +
                "inactive 3600\n" +
                "hand-window 30\n" +
                "ping-timer-rem\n" +
                "nobind\n" +
                "resolv-retry infinite\n" +
                "ns-cert-type server\n" +
                "comp-lzo adaptive\n" +
                "verb 4\n" +
                "route-metric 1\n" +
                "remote-random\n" +
                config.getConfig();

        conf += "reneg-sec 0 \n" +
                "rcvbuf 262144\n" +
                "sndbuf 262144\n";
        conf += "verb 5\n";

        if (!conf.contains("proto tcp")) {
            conf += "explicit-exit-notify 1\n";
        }
        return conf;
    }

    @NonNull
    private String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Runs the full load just to test for a result. That load includes preparing the executable
     * and possibly clearing the cache.
     */
    private boolean hasSavedConfiguration() throws KSException {
        return loadSavedConfiguration() != null;
    }

    /**
     * Returns a configuration only when the JSON info file parses and the config text file exists.
     * In that case the executable is re-copied from assets if missing or not executable, and its
     * path is set on the result. When the JSON exists but the text file does not, the cache is
     * cleared and null returned. JSON errors are logged and give null. A KSException from
     * prepareExecutable propagates.
     */
    private OpenVpnConfiguration loadSavedConfiguration() throws KSException {
        Logger.debug(TAG, "looking for saved configuration");
        try {
            JSONObject configurationInfo = readConfigurationFile(getConfigInfoPath());
            if (configurationInfo != null) {
                Logger.debug(TAG, "saved configuration was found in preferences!");

                OpenVpnConfiguration config = new OpenVpnConfiguration(configurationInfo);

                if (hasConfigFile()) {
                    Logger.debug(TAG, "saved configuration file was found in private storage!");
                    String executionPath = prepareExecutable();

                    config.setExecutablePath(executionPath);

                    return config;
                } else {
                    Logger.debug(TAG, "saved configuration file was not found in private storage!");

                    clearCachedConfiguration();
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error while parsing configuration in JSON! " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears the preference entry and deletes the config text file. After this, hasConfigFile is
     * false, so later loads return null.
     */
    private void clearCachedConfiguration() {
        Logger.debug(TAG, "Clear cached configuration");
        SdkPreferences.getInstance().clearPreference(OPEN_VPN_CONFIG_INFO);
        deleteConfigFile();
    }

    @NonNull
    private String getNativeLibraryDir() {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Reuses an existing executable that can be run, otherwise copies it from assets. Either way
     * the fixed executable path is returned.
     */
    @NonNull
    private String prepareExecutable() throws KSException {
        String executionPath = getExecutableFilePath();
        if (!isExecutableReady()) {
            saveOpenVpnExecutable(executionPath);
        }
        return executionPath;
    }

    @NonNull
    private String getManagementSocketPath() {
        return getFilesDirPath() + "/" + MANAGEMENT_SOCKET_NAME;
    }

    private String getConfigInfoPath() {
        return getFilesDirPath() + "/" + OPEN_VPN_CONFIG_INFO;
    }

    private String getConfigFilePath() {
        return getFilesDirPath() + "/" + CONFIG_FILE_NAME;
    }

    private String getExecutableFilePath() {
        return getFilesDirPath() + "/" + EXEC_FILE_NAME;
    }

    private boolean hasConfigFile() {
        return new File(getConfigFilePath()).exists();
    }

    /**
     * Both checks matter: a file whose setExecutable call failed exists but cannot be executed, so
     * it gets copied again.
     */
    private boolean isExecutableReady() {
        File execFile = new File(getExecutableFilePath());
        return execFile.exists() && execFile.canExecute();
    }

    private void deleteConfigFile() {
        File file = new File(getConfigFilePath());

        if (file.delete()) {
            file.getAbsoluteFile().delete();
        }
    }

    public OpenVpnConfiguration prepareConfiguration(@NonNull OpenVpnConfig config) throws KSException {
        if (config == null) {
            Logger.error(TAG, "configuration is null!");
            throw new KSException(new TransportResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "configuration should not be null!"));
        }

        Logger.debug(TAG, "prepare configuration");

        if (configuration != null) {
            removeConfiguration();
        }

        String configFilePath = writeOpenVpnConfigFile(config);
        String executionPath = prepareExecutable();
        String nativeLibraryDir = getNativeLibraryDir();
        String openVpnSocketPath = getManagementSocketPath();

        String serverName = config.getLocation().getHostname();
        String locationName = config.getLocation().getRegionFull();
        String countryName = config.getLocation().getRegionDescription();

        configuration = new OpenVpnConfiguration(configFilePath, executionPath, nativeLibraryDir, openVpnSocketPath, serverName, locationName, countryName);
        configuration.setObfuscated(config.getProtoConfig().isObfuscated());

        cacheConfiguration(configuration);
        return configuration;
    }

    public boolean isSystemPermissionObtained() {
        // VpnService.prepare returns null when the app already holds the user's VPN consent and an
        // Intent to request it otherwise, so null means granted.
        Intent prepareIntent = VpnService.prepare(context.getApplicationContext());
        Logger.debug(TAG, "isSystemPermissionObtained " + (prepareIntent == null));
        return prepareIntent == null;
    }

    /**
     * Turns the dialog outcome into a blocking call. The semaphore's single permit is taken first,
     * and the flag's enable or disable releases it. The second acquire then waits for that
     * release. Interruption at either acquire gives false.
     */
    public boolean requestSystemPermission() {
        Logger.debug(TAG, "show system permission dialog");
        final Semaphore semaphore = new Semaphore(1);

        try {
            semaphore.acquire();

            SwitchFlag systemPermissionFlag = new SwitchFlag() {
                @Override
                public void enable() {
                    super.enable();
                    semaphore.release();
                }

                @Override
                public void disable() {
                    super.disable();
                    semaphore.release();
                }
            };

            showPermissionDialog(systemPermissionFlag);

            // Blocks until the dialog result releases the semaphore
            semaphore.acquire();

            // True only when the dialog returned a non-null result, since that is the one path in
            // showPermissionDialog that enables the flag.
            return systemPermissionFlag.isEnabled();

        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }
}
