/*
 * Holds the settings for one OpenVPN connection: file and socket paths, host and region details,
 * two boolean flags and optional proxy credentials. An instance is built either directly from
 * paths and region data or from a JSONObject. toJson writes the same key names back, so the JSON
 * constructor and toJson together form a persistence round trip. After construction, only the
 * executable path and the two flags can change, through setters; the other fields keep their
 * constructed values.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenVpnConfiguration {
    private String configurationFilePath;
    private String executablePath;
    private String libraryDirPath;
    private String managementSocketPath;
    private String hostName;
    private String regionName;
    private String regionDescription;
    private boolean enabled;
    private boolean obfuscated;
    private String proxyLogin;
    private String proxyPassword;

    /**
     * Starts a fresh configuration as disabled, with both flags false and no proxy credentials;
     * callers turn it on through setEnabled.
     */
    public OpenVpnConfiguration(String configurationFilePath,
                                String executablePath,
                                String libraryDirPath,
                                String managementSocketPath,
                                String hostName,
                                String regionName,
                                String regionDescription) {
        this.configurationFilePath = configurationFilePath;
        this.executablePath = executablePath;
        this.libraryDirPath = libraryDirPath;
        this.managementSocketPath = managementSocketPath;
        this.hostName = hostName;
        this.regionName = regionName;
        this.regionDescription = regionDescription;
        this.enabled = false;
        this.obfuscated = false;
        this.proxyLogin = null;
        this.proxyPassword = null;
    }

    /**
     * Every non-proxy key is required: getString or getBoolean throws JSONException when one is
     * missing, so a partial object fails construction entirely.
     */
    public OpenVpnConfiguration(JSONObject object) throws JSONException {
        configurationFilePath = object.getString("OPEN_VPN_CONFIGURATION_FILE_PATH");
        executablePath = object.getString("OPEN_VPN_EXECUTABLE_PATH");
        libraryDirPath = object.getString("OPEN_VPN_LIBRARY_DIR_PATH");
        managementSocketPath = object.getString("OPEN_VPN_MANAGEMENT_SOCKET_PATH");
        hostName = object.getString("HOST_NAME");
        regionName = object.getString("REGION_NAME");
        regionDescription = object.getString("REGION_DESCRIPTION");
        enabled = object.getBoolean("ENABLED");
        obfuscated = object.getBoolean("OBFUSCATE");
        // Proxy keys are optional and map to null when absent, which matches toJson leaving them
        // out when they are empty.
        proxyLogin = object.has("PROXY_AUTH_LOGIN") ? object.getString("PROXY_AUTH_LOGIN") : null;
        proxyPassword = object.has("PROXY_AUTH_PASSWORD") ? object.getString("PROXY_AUTH_PASSWORD") : null;
    }

    /**
     * Produces the keys the JSON constructor reads, so a saved configuration can be rebuilt later.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null path or name here produces
        // JSON that the JSON constructor will reject.
        object.put("OPEN_VPN_CONFIGURATION_FILE_PATH", configurationFilePath);
        object.put("OPEN_VPN_EXECUTABLE_PATH", executablePath);
        object.put("OPEN_VPN_LIBRARY_DIR_PATH", libraryDirPath);
        object.put("OPEN_VPN_MANAGEMENT_SOCKET_PATH", managementSocketPath);
        object.put("HOST_NAME", hostName);
        object.put("REGION_NAME", regionName);
        object.put("REGION_DESCRIPTION", regionDescription);
        object.put("ENABLED", enabled);
        object.put("OBFUSCATE", obfuscated);
        // TextUtils.isEmpty treats null and "" alike, so an empty login is dropped; after a round
        // trip through the JSON constructor it comes back as null, not "".
        if (!TextUtils.isEmpty(proxyLogin))
            object.put("PROXY_AUTH_LOGIN", proxyLogin);
        if (!TextUtils.isEmpty(proxyPassword))
            object.put("PROXY_AUTH_PASSWORD", proxyPassword);
        return object;
    }

    /**
     * Lets the executable location be replaced after loading, while the other paths stay as
     * constructed.
     */
    public void setExecutablePath(String executablePath) {
        this.executablePath = executablePath;
    }

    /**
     * The new state is persisted by toJson under the ENABLED key.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getConfigurationFilePath() {
        return configurationFilePath;
    }

    public void setObfuscated(boolean obfuscated) {
        this.obfuscated = obfuscated;
    }

    public String getExecutablePath() {
        return executablePath;
    }

    public String getLibraryDirPath() {
        return libraryDirPath;
    }

    public String getManagementSocketPath() {
        return managementSocketPath;
    }

    public String getHostName() {
        return hostName;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getRegionDescription() {
        return regionDescription;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Null when the object was constructed directly or when the JSON lacked the key.
     */
    public String getProxyLogin() {
        return proxyLogin;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }


    /**
     * Lists every field on its own line and prints null fields as "null"; the last line has no
     * trailing newline.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Configuration: \n");
        builder.append(" openVpnConfigurationFilePath: ").append(configurationFilePath).append("\n");
        builder.append(" openVpnExecutablePath: ").append(executablePath).append("\n");
        builder.append(" openVpnLibraryDirPath: ").append(libraryDirPath).append("\n");
        builder.append(" openVpnManagementSocketPath: ").append(managementSocketPath).append("\n");
        builder.append(" hostName: ").append(hostName).append("\n");
        builder.append(" regionName: ").append(regionName).append("\n");
        builder.append(" regionDescription: ").append(regionDescription).append("\n");
        builder.append(" enabled: ").append(enabled).append("\n");
        builder.append(" obfuscated: ").append(obfuscated).append("\n");
        builder.append(" proxyLogin: ").append(proxyLogin).append("\n");
        builder.append(" proxyPassword: ").append(proxyPassword);
        return builder.toString();
    }
}
