/*
 * Sends API requests through Volley to hosts whose base URL comes from UrlRotator, and retries
 * once on a rotated URL when a request fails. sendRequest matches the given URL to a rotator mode
 * using known host patterns or the last URL cached for each mode. prepareUrl swaps it for the
 * rotator's current URL, cut down to scheme, host and /api/v1. It records that URL in urlCache and
 * SdkPreferences so later calls and retries still match it. init must run before any request,
 * since it loads urlCache from preferences and sets up RequestManager. The static getters build
 * URLs for other paths from the same rotator hosts.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.TransportResponse;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.AuthFailureError;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni.UrlRotator;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.LogFormatter;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;


import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class for managing all request-response operations
 */
public class ApiTransport {
    private static final String TAG = "ApiTransport";

    /**
     * PARAMS hands params to Volley as form parameters through getParams, and BODY serializes them
     * into a JSON object sent as the raw body.
     */
    public enum RequestMode {
        PARAMS, BODY
    }

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    @NonNull
    private static ApiTransport instance;
    /**
     * Maps each rotator mode to the last URL generated for it. initUrlCache loads it from
     * preferences, and saveLastGeneratedUrl updates it, so that a rotated host which matches no
     * fixed pattern is still recognised by getUrlRotatorType.
     */
    @Nullable
    private static HashMap<Integer, String> urlCache;
    /**
     * Application context stored by init, not the caller's context, so a passed Activity is not
     * kept alive.
     */
    @Nullable

    private Context context;

    private ApiTransport() {}

    /**
     * Synchronized so that two threads making the first call cannot each create an instance.
     */
    @NonNull
    public synchronized static ApiTransport getInstance() {
        if (instance == null) {
            instance = new ApiTransport();
        }
        return instance;
    }

    /**
     * Returns url unchanged when it matches no rotator mode; otherwise it returns the rotator's
     * current URL for that mode and records it. Any path on the input is lost, because getUrl
     * rebuilds the URL as host plus /api/v1.
     */
    private String prepareUrl(String url) throws KSException {
        Logger.verbose(TAG, "prepareUrl " + url);
        String preparedUrl = url;
        int urlRotatorType = getUrlRotatorType(url);
        if (urlRotatorType != UrlRotator.MODE_NONE) {
            preparedUrl = getUrl(urlRotatorType);

            // Recording the new URL lets the error handler classify this exact string later, even
            // when its host matches none of the fixed patterns.
            saveLastGeneratedUrl(urlRotatorType, preparedUrl);

            Logger.verbose(TAG, "preparedUrl " + preparedUrl);
        }
        return preparedUrl;
    }

    /**
     * Every mode goes into the in-memory cache, but only the three known modes are persisted, each
     * under the preference key that initUrlCache reads back on the next init.
     */
    private static void saveLastGeneratedUrl(int urlRotatorType, @NonNull String preparedUrl) {
        Logger.debug(
                TAG,
                String.format(
                        "saveLastGeneratedUrl urlRotatorType = %s preparedUrl = %s",
                        urlRotatorType, preparedUrl
                )
        );

        urlCache.put(urlRotatorType, preparedUrl);
        String key;
        SdkPreferences prefs;
        if (urlRotatorType == UrlRotator.MODE_SECONDARY) {
            prefs = SdkPreferences.getInstance();
            key = "LAST_API_SIMPLEX_URL";
        } else if (urlRotatorType == UrlRotator.MODE_PRIMARY) {
            prefs = SdkPreferences.getInstance();
            key = "LAST_API_SERVER_URL";
        } else if (urlRotatorType == UrlRotator.MODE_AUTH) {
            prefs = SdkPreferences.getInstance();
            key = "LAST_API_AUTH_URL";
        } else {
            // Any other mode value is kept in memory only and is lost when the process ends.
            return;
        }
        prefs.saveStringPreference(key, preparedUrl);
    }

    /**
     * Prefix match, so any host that begins with the given text matches, whatever follows it in
     * the URL.
     */
    private boolean hasPrefix(@NonNull String url, @NonNull String urlStart) {
        return url.startsWith(urlStart);
    }

    /**
     * Returns MODE_NONE when the URL matches none of the hosts and none of the cached URLs.
     * Primary is tested first, then secondary, then auth.
     */
    private int getUrlRotatorType(@NonNull String url) {
        // Stays MODE_NONE when no branch matches, or when a NullPointerException is caught below.
        int urlRotatorType = UrlRotator.MODE_NONE;

        // A null url makes url.equals throw NullPointerException; the catch turns that into
        // MODE_NONE instead of letting it reach sendRequest.
        try {
            // match the url against the known hosts of each rotator type
            if (url.equals("https://api.primary-service.example/api/v1")
                    || url.equals("https://dev-api.primary-service.example/api/v1")
                    || hasPrefix(url, "https://api-vp")
                    || hasPrefix(url, "https://dev-api-vp")
                    || url.equals(urlCache.get(UrlRotator.MODE_PRIMARY))) {
                urlRotatorType = UrlRotator.MODE_PRIMARY;
            } else if (url.equals("https://api.secondary-service.example/api/v1")
                    || url.equals("https://dev-api.secondary-service.example/api/v1")
                    || hasPrefix(url, "https://api-sx")
                    || hasPrefix(url, "https://dev-api-sx")
                    || url.equals(urlCache.get(UrlRotator.MODE_SECONDARY))) {
                urlRotatorType = UrlRotator.MODE_SECONDARY;
            } else if (url.equals("https://auth.secondary-service.example/api/v1")
                    || url.equals("https://dev-auth.secondary-service.example/api/v1")
                    || hasPrefix(url, "https://auth-sx")
                    || hasPrefix(url, "https://dev-auth-sx")
                    || url.equals(urlCache.get(UrlRotator.MODE_AUTH))) {
                urlRotatorType = UrlRotator.MODE_AUTH;
            }

            Logger.debug(TAG, "VPN_API = " + urlCache.get(UrlRotator.MODE_PRIMARY));
            Logger.debug(TAG, "SECONDARY_API = " + urlCache.get(UrlRotator.MODE_SECONDARY));
            Logger.debug(TAG, "AUTH = " + urlCache.get(UrlRotator.MODE_AUTH));

        } catch (@NonNull NullPointerException exception) {
            Logger.error(TAG, "Error while getting UrlRotator type! Url is null."
                    + exception.getMessage());
            exception.printStackTrace();
        }
        return urlRotatorType;
    }

    /**
     * Records the result so that a later sendRequest with this exact string is classified as
     * MODE_AUTH and can be rotated on failure.
     */
    @NonNull
    public static String getAuthUrl() throws KSException {
        String url = buildApiUrl(UrlRotator.getCurrentURL(UrlRotator.MODE_AUTH));
        saveLastGeneratedUrl(UrlRotator.MODE_AUTH, url);
        return url;
    }

    @Nullable
    private static String buildApiUrl(String baseUrl) throws KSException {
        String constructedUrl = null;
        try {
            URL url = new URL(baseUrl);
            constructedUrl = new URL(url.getProtocol(), url.getHost(),
                    "/api/v1").toString();
        } catch (@NonNull MalformedURLException exception) {
            Logger.error(TAG, "Error while building Url " + exception.getMessage());
            exception.printStackTrace();
            throw new KSException(new TransportResponse(KSResponse.KS_ERROR_UNKNOWN));
        }
        return constructedUrl;
    }

    /**
     * Same as getAuthUrl, but for the primary rotator host.
     */
    @NonNull
    public static String getServerUrl() throws KSException {
        String url = buildApiUrl(UrlRotator.getCurrentURL(UrlRotator.MODE_PRIMARY));
        saveLastGeneratedUrl(UrlRotator.MODE_PRIMARY, url);
        return url;
    }

    /**
     * Same reduction as buildApiUrl, but with the /dns/api/v1 path.
     */
    @Nullable
    private static String buildDnsUrl(String baseUrl) throws KSException {
        String constructedUrl = null;
        try {
            URL url = new URL(baseUrl);
            constructedUrl = new URL(url.getProtocol(), url.getHost(),
                    "/dns/api/v1").toString();
        } catch (@NonNull MalformedURLException exception) {
            Logger.error(TAG, "Error while building Url " + exception.getMessage());
            exception.printStackTrace();
            throw new KSException(new TransportResponse(KSResponse.KS_ERROR_UNKNOWN));
        }
        return constructedUrl;
    }

    /**
     * Same as getAuthUrl, but for the secondary rotator host.
     */
    @NonNull
    public static String getSecondaryUrl() throws KSException {
        String url = buildApiUrl(UrlRotator.getCurrentURL(UrlRotator.MODE_SECONDARY));
        saveLastGeneratedUrl(UrlRotator.MODE_SECONDARY, url);
        return url;
    }

    /**
     * Same reduction as buildApiUrl, but with the /auth-bvpn/api/v1 path.
     */
    @Nullable
    private static String buildAuthBvpnUrl(@NonNull String baseUrl) throws KSException {
        String constructedUrl = null;
        try {
            URL url = new URL(baseUrl);
            constructedUrl = new URL(url.getProtocol(), url.getHost(),
                    "/auth-bvpn/api/v1").toString();
        } catch (@NonNull MalformedURLException exception) {
            Logger.error(TAG, "Error while building Url " + exception.getMessage());
            exception.printStackTrace();
            throw new KSException(new TransportResponse(KSResponse.KS_ERROR_UNKNOWN));
        }
        return constructedUrl;
    }

    /**
     * Built from the primary host but never recorded in urlCache, so this URL matches a rotator
     * mode only if its host fits one of the fixed prefixes.
     */
    @NonNull
    public static String getDnsUrl() throws KSException {
        return buildDnsUrl(UrlRotator.getCurrentURL(UrlRotator.MODE_PRIMARY));
    }

    /**
     * Built from the auth host and, like getDnsUrl, not recorded in urlCache.
     */
    @NonNull
    public static String getAuthBvpnUrl() throws KSException {
        return buildAuthBvpnUrl(UrlRotator.getCurrentURL(UrlRotator.MODE_AUTH));
    }

    /**
     * Replaces the whole map, so whatever was cached in memory before is discarded in favour of
     * the persisted values.
     */
    private void initUrlCache() {
        urlCache = new HashMap<>();
        urlCache.put(UrlRotator.MODE_AUTH, SdkPreferences.getInstance().getStringPreference(
                "LAST_API_AUTH_URL"));
        urlCache.put(UrlRotator.MODE_SECONDARY, SdkPreferences.getInstance().getStringPreference(
                "LAST_API_SIMPLEX_URL"));
        urlCache.put(UrlRotator.MODE_PRIMARY, SdkPreferences.getInstance().getStringPreference(
                "LAST_API_SERVER_URL"));
    }

    /**
     * Does not record the URL; prepareUrl and the static getters do that themselves.
     */
    @NonNull
    public String getUrl(int urlRotatorType) throws KSException {
        return buildApiUrl(UrlRotator.getCurrentURL(urlRotatorType));
    }

    /**
     * tryRotator allows one rotation attempt on failure. The retry is sent with tryRotator false,
     * so one call produces at most two requests. tag is used in the log lines and, with a random
     * suffix added, as the Volley queue tag.
     */
    public void sendRequest(int method, @NonNull String url, String tag,
                            @NonNull final HashMap<String, String> params, final Map<String, String> headers,
                            RequestMode mode,
                            @NonNull final Response.Listener<String> listener,
                            @NonNull final Response.ErrorListener errorListener, final boolean tryRotator) throws KSException {
        Logger.debug(TAG, "url = " + url);
        // A KSException from prepareUrl is thrown to the caller before anything is queued, so
        // errorListener is not called in that case.
        final String preparedUrl = prepareUrl(url);

        Logger.debug(TAG, "--------buildKSRequest--------");
        Logger.debug(TAG, "method = " + method);
        Logger.debug(TAG, "preparedUrl = " + preparedUrl);
        Logger.verbose(TAG, "tag = " + tag);

        Logger.debug(TAG, "params : " + LogFormatter.formatParams(params.toString()));
        Logger.debug(TAG, "headers : " + LogFormatter.formatHeaders(headers.toString()));

        // With Volley's default delivery this runs on the main thread. The caller's listener is
        // started on a new thread, so listener code runs off the main thread.
        final Response.Listener<String> callbackHandler = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Logger.debug(TAG, "onResponse " + tag + "  " + response.replace(",", "\n").replace(", ", "\n").replace("{", "{\n").replace("}", "\n}"));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(response);
                    }
                }).start();
            }
        };

        // handleError can wait inside UrlRotator.detectUrlWithTimeout, which throws
        // InterruptedException. Running it on a new thread keeps that wait off Volley's delivery
        // thread.
        final Response.ErrorListener errorCallbackHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + tag + "  " + error.toString() + "  " + error.getMessage());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            errorListener.onErrorResponse(error);
                            return;
                        }
                        handleError(error);
                    }
                }).start();
            }

            // Decides between one retry on a rotated URL and passing the original error to
            // errorListener.
            private void handleError(final VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + error.getMessage());

                if (tryRotator) {
                    Logger.debug(TAG, "try URL rotator");

                    try {
                        Logger.debug(TAG, "prepared URL " + preparedUrl);
                        // preparedUrl was recorded in urlCache by prepareUrl, so it is classified
                        // as its mode even when its host matches no fixed pattern.
                        int urlRotatorType = getUrlRotatorType(preparedUrl);
                        Logger.debug(TAG, "urlRotatorType " + urlRotatorType);
                        if (urlRotatorType != UrlRotator.MODE_NONE) {
                            boolean isRotated;
                            String newPreparedUrl = "";
                            try {
                                // Asks the rotator again. If another request has already rotated
                                // this mode, the result differs from preparedUrl and is used
                                // without running detection. If prepareUrl throws, newPreparedUrl
                                // stays "", which also differs and so counts as rotated.
                                newPreparedUrl = prepareUrl(preparedUrl);
                            } catch (KSException exe) {
                                exe.printStackTrace();
                            }
                            if (!newPreparedUrl.equals(preparedUrl)) {
                                isRotated = true;
                                Logger.debug(TAG, "Rotator already generated new URL, we will use it");
                            } else {
                                // Only when the rotator still gives the same URL does the code run
                                // a detection; its result decides whether a retry happens. An
                                // InterruptedException from it is caught below and ends in the
                                // original error being reported.
                                isRotated = UrlRotator.detectUrlWithTimeout(urlRotatorType);
                            }
                            Logger.debug(TAG, "isRotated " + isRotated);
                            if (isRotated) {
                                try {
                                    // The current URL of the type is passed: the old preparedUrl may
                                    // no longer be in urlCache, as prepareUrl above replaced it.
                                    sendRequest(method, getUrl(urlRotatorType), tag, params, headers, mode, listener,
                                            errorListener, false);
                                    // errorListener is not called for the first failure; the
                                    // retry's own handlers report the final result instead.
                                    return;
                                } catch (KSException e) {
                                    // If the retry URL cannot be built, control falls through and
                                    // the original error is reported.
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Logger.debug(TAG, "return error " + error.getMessage());
                // Reached when tryRotator is false, the URL matches no mode, no rotation happened,
                // or the retry could not be started.
                errorListener.onErrorResponse(error);
            }
        };

        StringRequest request;

        if (mode == RequestMode.BODY) {
            request = new StringRequest(method, preparedUrl, callbackHandler, errorCallbackHandler) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headers;
                }

                @NonNull
                @Override
                public byte[] getBody() throws AuthFailureError {
                    // Values go in as strings. org.json removes a key whose value is null, so
                    // params with null values are left out of the body.
                    JSONObject jsonObject = new JSONObject();

                    for (String keyStr : params.keySet()) {
                        String keyValue = params.get(keyStr);
                        try {
                            jsonObject.put(keyStr, keyValue);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // String.getBytes uses the platform default charset, which is UTF-8 on
                    // Android.
                    return jsonObject.toString().getBytes();
                }
            };
        } else {
            // Volley form-encodes getParams into the body, and it sends a body only for methods
            // that carry one, such as POST or PUT.
            request = new StringRequest(method, preparedUrl, callbackHandler, errorCallbackHandler) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headers;
                }
            };
        }

        // One attempt of 10000 ms with no retries and no backoff: a timeout reaches
        // errorCallbackHandler once, and recovery is left to the rotator path in handleError.
        int timeoutMs = 10 * 1000;
        float backoffMultiplier = 0;
        int maxRetries = 0;

        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs,
                maxRetries, backoffMultiplier));
        // Keeps responses out of the 10 MB disk cache that RequestManager gives the queue.
        request.setShouldCache(false);
        RequestManager.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * RequestManager is initialised first so that its queue and image loader exist before any
     * request. initUrlCache then loads the persisted URLs that getUrlRotatorType compares against.
     */
    public void init(Context context) {
        RequestManager.getInstance().init(context);
        this.context = context.getApplicationContext();

        initUrlCache();

        final X509HostnameVerifier hostnameVerifier
                = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        DefaultHttpClient base = new DefaultHttpClient();
        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(hostnameVerifier);
        registry.register(new Scheme("https", socketFactory, 443));
        SingleClientConnManager mgr = new SingleClientConnManager(base.getParams(), registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, base.getParams());
    }

    /**
     * Loads an image through the shared ImageLoader and forwards results to complete.
     */
    public void sendImageRequest(final String url, final ImageLoader.ImageListener complete,
                                 final int maxWidth, final int maxHeight) {
        final ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

            @Override
            public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                // Volley's ImageLoader first calls onResponse with a null bitmap when the image is
                // not in memory. Dropping that call means complete hears only about a loaded
                // bitmap.
                if (response.getBitmap() == null) return;
                complete.onResponse(response, isImmediate);
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                // Errors reach complete on a new thread, while successes arrive on the thread
                // ImageLoader calls back on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deliverError(error);
                    }
                }).start();
            }

            private void deliverError(VolleyError error) {
                complete.onErrorResponse(error);
            }
        };

        // Null until RequestManager.init has run, since the loader is created there.
        final ImageLoader imageLoader = RequestManager.getInstance().getImageLoader(); // getter to access ImageLoader
        // ImageLoader.get runs only on the main thread, so the call is handed to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                imageLoader.get(url, listener, maxWidth, maxHeight);
            }
        });
    }

    /**
     * Cancels every request in the shared queue, including those queued by other callers. Volley
     * delivers no callbacks for cancelled requests.
     */
    public void cancelAll() {
        RequestManager.getInstance().cancelAll();
    }

}
