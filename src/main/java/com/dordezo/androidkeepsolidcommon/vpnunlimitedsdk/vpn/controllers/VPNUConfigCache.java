/*
 * Caches OpenVPN configurations fetched from the API, keyed by server region and protocol config,
 * and manages the log files those configurations write to. getConfiguration is the public entry
 * point: it either returns the map entry for the key or calls fetchConfiguration, which sends a
 * "configinfo" request and parses its "config" object. When a log directory has been set through
 * setLogDirectory, each fetch first prunes old "openvpn-log" files and then adds a new timestamped
 * log path to the config. The map and logDirectory are the shared state, and clearCache empties
 * the map.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.TransportResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.LogFormatter;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VPNUConfigCache {

    private static final String LOG_TAG = "VPNUConfigCache";

    private HashMap<VPNUConfigCacheKey, OpenVpnConfig> configurations;
    private String logDirectory;
    private final KSRequestBuilder requestBuilder;
    private final KSTransport transport;

    public VPNUConfigCache(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();
        configurations = new HashMap<>();
    }

    /**
     * The reply must be a JSON object holding a nested "config" object. A missing key or malformed
     * JSON is turned into a KSException with the unexpected-server-response code, while errors
     * thrown by sendRequest propagate unchanged.
     */
    private OpenVpnConfig fetchConfiguration(@NonNull VPNUServer server, @NonNull VPNUProtoConfig config) throws KSException {
        if (server == null || config == null) {
            throw transport.getLocalizedException(KSResponse.KS_INVALID_PARAMS);
        }
        if (TextUtils.isEmpty(server.getRegion())) {
            throw transport.getLocalizedException(KSResponse.KS_ERROR_SERVER_ITEM_REGION_EMPTY);
        }
        KSRequest request = requestBuilder.buildAPIRequest("configinfo");
        request.putParameterObject("protocol", config.getProtoString());
        request.putParameterObject("region", server.getRegion());

        KSResponse response = transport.sendRequest(request);

        Logger.debug(LOG_TAG, "response: " + LogFormatter.format(response.getResponseMessage()));

        try {
            JSONObject configContainer = new JSONObject(response.getResponseMessage());
            configContainer = configContainer.getJSONObject("config");
            // createLogFilePath returns null when no log directory is set, so "log-file" is added
            // only when one has been configured.
            String logFile = createLogFilePath();
            if (!TextUtils.isEmpty(logFile))
                configContainer.put("log-file", logFile);

            OpenVpnConfig openVpnConfig = new OpenVpnConfig(configContainer);
            // The proto config is attached to the object that gets cached, and getConfiguration
            // sets it again on every call.
            openVpnConfig.setProtoConfig(config);

            return openVpnConfig;
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new TransportResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
        }
    }
    /**
     * Takes the text between "openvpn-log-" and ".log" as the id, so "openvpn-log-12345.log" gives
     * "12345". pruneLogFiles compares these ids as numbers.
     */
    private String parseLogId(File file) {
        String filename = file.getName();
        return filename.split("openvpn-log-")[1].split("\\.log")[0];
    }
    private void putConfiguration(VPNUConfigCacheKey key, OpenVpnConfig configuration) {
        configurations.put(key, configuration);
    }
    private boolean hasConfiguration(VPNUConfigCacheKey key) {
        return configurations.containsKey(key);
    }
    private OpenVpnConfig getConfiguration(VPNUConfigCacheKey key) {
        return configurations.get(key);
    }
    /**
     * Pruning runs before the new name is built, so the four newest existing logs survive
     * alongside the new path, which is named with the current time in milliseconds.
     */
    private String createLogFilePath() {
        if (!TextUtils.isEmpty(logDirectory)) {
            pruneLogFiles();
            File file = new File(logDirectory, "openvpn-log-" + System.currentTimeMillis() + ".log");
            Logger.debug(LOG_TAG,"log file: " + file.getAbsolutePath());
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Collects every file in logDirectory whose name starts with "openvpn-log", sorts them newest
     * first by numeric id, and deletes all of them past the fourth.
     */
    private void pruneLogFiles() {
        List<File> filelist = new ArrayList<>();

        File dir = new File(logDirectory);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                String name = file.getName();
                Logger.debug(LOG_TAG,"name " + name);
                if (name.startsWith("openvpn-log")) {
                    filelist.add(file);
                }
            }
        }

        Collections.sort(filelist, new Comparator() {

            private int compareLogFiles(File object1, File object2) {
                String logIdA = parseLogId(object1);
                String logIdB = parseLogId(object2);
                // Files whose id is empty or not a number compare as equal. Because
                // Collections.sort is stable, they keep their listing order relative to each
                // other.
                if (TextUtils.isEmpty(logIdA) || TextUtils.isEmpty(logIdB)) return 0;

                try {
                    Long idA = Long.parseLong(logIdA);
                    Long idB = Long.parseLong(logIdB);
                    // Newest first
                    return idB.compareTo(idA);
                } catch (Exception e) {
                    Logger.debug(LOG_TAG, "error while parsing log file name! " + e.getMessage());
                    e.printStackTrace();
                }
                return 0;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareLogFiles((File) o1, (File) o2);
            }
        });

        for (int i = 0; i < filelist.size(); i++) {
            Logger.debug(LOG_TAG,"found log file: " + filelist.get(i).getAbsolutePath());
            // The first four files in sorted order, the newest, are kept, and every later one is deleted.
            if (i >= 4) {
                Logger.verbose(LOG_TAG,"remove log file " + filelist.get(i).getAbsolutePath());
                filelist.get(i).delete();
            }
        }
    }

    /**
     * With useCache false, the configuration is always fetched again and overwrites any cached
     * entry. With true, a second call for the same region and config returns the same instance
     * without a request. Either way the returned object is the one held in the map, so changes
     * made to it by callers are shared.
     */
    public OpenVpnConfig getConfiguration(@NonNull VPNUServer server, @NonNull VPNUProtoConfig config, boolean useCache) throws KSException {
        Logger.debug(LOG_TAG,"getConfiguration");
        VPNUConfigCacheKey key = VPNUConfigCacheKey.createKey(server, config);
        OpenVpnConfig configuration;
        if (useCache && hasConfiguration(key)) {
            Logger.debug(LOG_TAG,"cached configuration found!");
            configuration = getConfiguration(key);
        } else {
            Logger.debug(LOG_TAG, "load cached configuration");
            configuration = fetchConfiguration(server, config);
            putConfiguration(key, configuration);
        }

        configuration.setProtoConfig(config);

        return configuration;
    }
    /**
     * After clearing, the next getConfiguration call fetches from the server even when useCache is
     * true.
     */
    public void clearCache() {
        configurations.clear();
    }
    /**
     * A null or empty value stops both log pruning and the adding of a "log-file" entry.
     */
    public void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }
    /**
     * Equality and hash both come from the string region + ":" + config.toString(). Two keys match
     * exactly when those hash values match, so protocol configs with equal toString output share
     * one entry.
     */
    private static class VPNUConfigCacheKey {
        private String region;
        private VPNUProtoConfig config;

        public VPNUConfigCacheKey(String region, VPNUProtoConfig config) {
            this.region = region;
            this.config = config;
        }
        public static VPNUConfigCacheKey createKey(VPNUServer server, VPNUProtoConfig config) {
            return new VPNUConfigCacheKey(server.getRegion(), config);
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof VPNUConfigCacheKey && object.hashCode() == this.hashCode();
        }

        @Override
        public int hashCode() {
            return (this.region + ":" + this.config.toString()).hashCode();
        }
    }


}
