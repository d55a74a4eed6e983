package com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.commonsdk.entities.UrlHostResult;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps, for each API type, a list of base URLs and the index of the one in use, and moves to the
 * next reachable URL when the current one stops answering.
 * <p>
 * A type's list comes from the system property vpnu.urls.primary, vpnu.urls.secondary or
 * vpnu.urls.auth (comma-separated base URLs); without it, the type's known hosts are used. The
 * current index of each type is kept in SdkPreferences, so initialize needs SdkPreferences ready.
 */
public class UrlRotator {
    private static final String TAG = "UrlRotator";

    /** Main service API. */
    public static final int MODE_PRIMARY = 0;
    /** Secondary API. */
    public static final int MODE_SECONDARY = 1;
    /** Auth API. */
    public static final int MODE_AUTH = 2;
    /** No rotator type: the URL is used as it is. */
    public static final int MODE_NONE = -1;

    private static final String DEFAULT_PRIMARY_URLS =
            "https://api.primary-service.example/api/v1,https://dev-api.primary-service.example/api/v1";
    private static final String DEFAULT_SECONDARY_URLS =
            "https://api.secondary-service.example/api/v1,https://dev-api.secondary-service.example/api/v1";
    private static final String DEFAULT_AUTH_URLS =
            "https://auth.secondary-service.example/api/v1,https://dev-auth.secondary-service.example/api/v1";

    private static final String INDEX_PREFERENCE = "URL_ROTATOR_INDEX_";
    private static final int TIMEOUT_MS = 5000;

    private static final int[] TYPES = {MODE_PRIMARY, MODE_SECONDARY, MODE_AUTH};

    private static final HashMap<Integer, List<String>> urls = new HashMap<>();
    private static JSONObject state = new JSONObject();

    private UrlRotator() {
    }

    /**
     * Reads the URL lists of the three types. SdkPreferences must be initialized first.
     */
    public static synchronized void initialize(Context context) {
        urls.put(MODE_PRIMARY, parseUrls(System.getProperty("vpnu.urls.primary", DEFAULT_PRIMARY_URLS)));
        urls.put(MODE_SECONDARY, parseUrls(System.getProperty("vpnu.urls.secondary", DEFAULT_SECONDARY_URLS)));
        urls.put(MODE_AUTH, parseUrls(System.getProperty("vpnu.urls.auth", DEFAULT_AUTH_URLS)));
        state = new JSONObject();
    }

    /**
     * The URL in use for the type, or null for a type without URLs.
     */
    public static synchronized String getCurrentURL(int type) {
        List<String> list = urls.get(type);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(getIndex(type));
    }

    /**
     * Called after a request to the type's current URL failed. When the current URL still answers,
     * nothing changes and false is returned (the failure was not the host's). Otherwise the other
     * URLs are tried in turn, each with a timeout, and the first that answers becomes current:
     * true is returned. False when none answers.
     */
    public static synchronized boolean detectUrlWithTimeout(int type) throws InterruptedException {
        List<String> list = urls.get(type);
        if (list == null || list.isEmpty()) {
            return false;
        }
        int index = getIndex(type);
        if (isReachable(list.get(index))) {
            Logger.debug(TAG, "current url still answers " + list.get(index));
            return false;
        }
        for (int step = 1; step < list.size(); step++) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            int candidate = (index + step) % list.size();
            if (isReachable(list.get(candidate))) {
                Logger.debug(TAG, "rotated to " + list.get(candidate));
                SdkPreferences.getInstance().saveIntPreference(INDEX_PREFERENCE + type, candidate);
                return true;
            }
        }
        Logger.debug(TAG, "no reachable url for type " + type);
        return false;
    }

    /**
     * Tries every URL of every type and records the outcome for getState. True when any answers.
     */
    public static synchronized boolean checkInternet() {
        JSONArray urlState = new JSONArray();
        boolean connected = false;
        try {
            for (int type : TYPES) {
                List<String> list = urls.get(type);
                if (list == null) {
                    continue;
                }
                for (int i = 0; i < list.size(); i++) {
                    boolean reachable = isReachable(list.get(i));
                    connected |= reachable;
                    JSONObject entry = new JSONObject();
                    entry.put("type", typeName(type));
                    entry.put("url", list.get(i));
                    entry.put("current", i == getIndex(type));
                    entry.put("reachable", reachable);
                    urlState.put(entry);
                }
            }
            JSONObject checkInternet = new JSONObject();
            checkInternet.put("connected", connected);
            checkInternet.put("urlState", urlState);
            state.put("CHECK_INTERNET", checkInternet);
        } catch (JSONException e) {
            Logger.error(TAG, "Can not build state " + e.getMessage());
        }
        return connected;
    }

    /**
     * The last recorded state as JSON: {"CHECK_INTERNET":{"connected":..,"urlState":[..]}} after
     * checkInternet, "{}" before it.
     */
    public static synchronized String getState() {
        return state.toString();
    }

    /**
     * Loads each URL (key) and looks for its expected text (value) in the page. A URL counts as
     * available when it answers and its page holds the text.
     */
    public static List<UrlHostResult> getAvailableHosts(HashMap<String, String> hosts) {
        List<UrlHostResult> results = new ArrayList<>();
        for (Map.Entry<String, String> host : hosts.entrySet()) {
            String page = loadPage(host.getKey());
            boolean available = page != null && page.contains(host.getValue());
            Logger.debug(TAG, "host " + host.getKey() + " available " + available);
            results.add(new UrlHostResult(host.getKey(), available));
        }
        return results;
    }

    //-----------------------------------------------------------------

    private static List<String> parseUrls(String value) {
        List<String> list = new ArrayList<>();
        for (String url : value.split(",")) {
            if (!url.trim().isEmpty()) {
                list.add(url.trim());
            }
        }
        return list;
    }

    private static int getIndex(int type) {
        int index = SdkPreferences.getInstance().getIntPreference(INDEX_PREFERENCE + type);
        List<String> list = urls.get(type);
        // A stored index beyond a shorter list falls back to the first URL.
        return index >= 0 && index < list.size() ? index : 0;
    }

    private static String typeName(int type) {
        switch (type) {
            case MODE_PRIMARY:
                return "primary";
            case MODE_SECONDARY:
                return "secondary";
            default:
                return "auth";
        }
    }

    /**
     * A URL is reachable when its host answers with any HTTP status.
     */
    private static boolean isReachable(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            return connection.getResponseCode() > 0;
        } catch (IOException e) {
            Logger.debug(TAG, "unreachable " + url + " " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The page body of the URL (the error body for an error status), or null when it does not
     * answer.
     */
    private static String loadPage(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            InputStream stream = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            stream.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            Logger.debug(TAG, "can not load " + url + " " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("GET");
        return connection;
    }
}
