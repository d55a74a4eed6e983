/*
 * Turns a server description in JSON into the text of an OpenVPN-style client configuration and
 * carries that text with the server's location across Android parcels. The JSON constructor calls
 * buildConfig for the config text and parseLocation for the hostname and region strings.
 * writeToParcel and the protected constructor move the config text and the three location strings
 * in one fixed order. protoConfig is not parceled, so only the five-argument constructor or
 * setProtoConfig sets it.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenVpnConfig implements Parcelable {
    private String config;
    private ServerLocation location;
    /**
     * Stays null after the JSON constructor and after unparceling until setProtoConfig is called.
     */
    private VPNUProtoConfig protoConfig;

    /**
     * Reads the four strings in the same order writeToParcel writes them; changing either method
     * alone shifts every field.
     */
    protected OpenVpnConfig(Parcel in) {
        config = in.readString();
        String hostname = in.readString();
        String regionFull = in.readString();
        String regionDesc = in.readString();
        location = new ServerLocation(hostname, regionFull, regionDesc);
    }

    public OpenVpnConfig(String config, String hostname, String regionFull, String regionDescription, VPNUProtoConfig protoConfig) {
        this.config = config;
        this.location = new ServerLocation(hostname, regionFull, regionDescription);
        this.protoConfig = protoConfig;
    }

    /**
     * Throws JSONException if any required key (ca, cert, key, addresses, endpoints, hostname,
     * region_full, region_description) is missing.
     */
    public OpenVpnConfig(JSONObject jsonConfig) throws JSONException {
        config = buildConfig(jsonConfig);
        location = parseLocation(jsonConfig);
    }

    public static final Creator<OpenVpnConfig> CREATOR = new Creator<OpenVpnConfig>() {
        @Override
        public OpenVpnConfig createFromParcel(Parcel in) {
            return new OpenVpnConfig(in);
        }

        @Override
        public OpenVpnConfig[] newArray(int size) {
            return new OpenVpnConfig[size];
        }
    };

    private ServerLocation parseLocation(JSONObject jsonConfig) throws JSONException {
        return new ServerLocation(jsonConfig);
    }

    /**
     * Builds the text as optional one-line directives, then inline ca, cert and key blocks, then
     * an optional tls-auth block and scramble line, then all remote entries.
     */
    private String buildConfig(JSONObject jsonConfig) throws JSONException {
        StringBuilder stringConfig = new StringBuilder();
        String ca = jsonConfig.getString("ca");
        String cert = jsonConfig.getString("cert");
        String key = jsonConfig.getString("key");

        // tls-auth and scramble_key are optional: a missing key throws inside the try, the value
        // stays empty, and its block is skipped further down.
        String tls = "";
        try {
            tls = jsonConfig.getString("tls-auth");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String scrambleKey = "";
        try {
            scrambleKey = jsonConfig.getString("scramble_key");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String cipher = null;
        String tlsCipher = null;
        String auth = null;
        String tlsVersion = null;

        // These four keys are read only when present; a null or empty value writes no directive.
        if (jsonConfig.has("cipher")) {
            cipher = jsonConfig.getString("cipher");
        }
        if (jsonConfig.has("tls-cipher")) {
            tlsCipher = jsonConfig.getString("tls-cipher");
        }
        if (jsonConfig.has("auth")) {
            auth = jsonConfig.getString("auth");
        }
        if (jsonConfig.has("tls-version-min")) {
            tlsVersion = jsonConfig.getString("tls-version-min");
        }
        if (jsonConfig.has("log-file")) {
            String logFile = jsonConfig.getString("log-file");
            // An empty log-file value is skipped, so no bare "log" line is written.
            if (!TextUtils.isEmpty(logFile)) {
                stringConfig.append("log " + logFile).append("\n");
            }

        }

        if (cipher != null && !cipher.equals("")) {
            stringConfig.append("cipher " + cipher).append("\n");
        }

        if (tlsCipher != null && !tlsCipher.equals("")) {
            stringConfig.append("tls-cipher " + tlsCipher).append("\n");
        }

        if (auth != null && !auth.equals("")) {
            stringConfig.append("auth " + auth).append("\n");
        }

        if (tlsVersion != null && !tlsVersion.equals("")) {
            stringConfig.append("tls-version-min " + tlsVersion).append("\n");
        }

        // Both arrays are required; if either is empty, the loop below writes no remote lines.
        JSONArray addresses = jsonConfig.getJSONArray("addresses");
        JSONArray endpoints = jsonConfig.getJSONArray("endpoints");

        // remote entries are collected separately and go at the end of the config
        StringBuilder remotes = new StringBuilder();
        // Every address is paired with every endpoint, e.g. 2 addresses and 3 endpoints give 6
        // "remote ip port" lines, each followed by its own "proto" line.
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject jsonAddress = addresses.getJSONObject(i);
            for (int j = 0; j < endpoints.length(); j++) {
                remotes.append("remote");
                remotes.append(" ").append(jsonAddress.getString("ip"));
                JSONObject jsonEndpoint = endpoints.getJSONObject(j);
                remotes.append(" ").append(jsonEndpoint.getString("port")).append("\n");
                remotes.append("proto").append(" ").append(jsonEndpoint.getString("proto")).append("\n");
            }
        }

        stringConfig.append("<ca>\n");
        stringConfig.append(ca).append("\n</ca>\n");
        stringConfig.append("<cert>\n");
        stringConfig.append(cert).append("\n</cert>\n");
        stringConfig.append("<key>\n");
        stringConfig.append(key).append("\n</key>\n");

        if (tls.length() > 0) {
            stringConfig.append("<tls-auth>\n");
            stringConfig.append(tls).append("\n</tls-auth>\n");
            // Written only together with the tls-auth block, telling the client to use key
            // direction 1 for that key.
            stringConfig.append("key-direction 1\n");
        }

        if (scrambleKey.length() > 0) {
            stringConfig.append("scramble obfuscate ").append(scrambleKey).append("\n");
        }

        // The remote and proto lines are appended after all other directives and key blocks.
        stringConfig.append(remotes);

        return stringConfig.toString();
    }

    public String getConfig() {
        return config;
    }

    public void setProtoConfig(VPNUProtoConfig protoConfig) {
        this.protoConfig = protoConfig;
    }

    public ServerLocation getLocation() {
        return location;
    }

    public VPNUProtoConfig getProtoConfig() {
        return protoConfig;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the protected constructor: config, hostname, full region,
        // region description.
        dest.writeString(config);
        dest.writeString(location.getHostname());
        dest.writeString(location.getRegionFull());
        dest.writeString(location.getRegionDescription());
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing OpenVpnConfig to be created.
     */
    public class ServerLocation {
        private String hostname;
        private String regionFull;
        private String regionDescription;

        public ServerLocation(String hostname, String regionFull, String regionDescription) {
            this.hostname = hostname;
            this.regionFull = regionFull;
            this.regionDescription = regionDescription;
        }

        /**
         * All three keys are required; a missing one throws JSONException and aborts the outer
         * JSON constructor.
         */
        public ServerLocation(JSONObject jsonConfig) throws JSONException {
            hostname = jsonConfig.getString("hostname");
            regionFull = jsonConfig.getString("region_full");
            regionDescription = jsonConfig.getString("region_description");
        }

        public String getHostname() {
            return hostname;
        }

        public String getRegionFull() {
            return regionFull;
        }

        public String getRegionDescription() {
            return regionDescription;
        }
    }
}
