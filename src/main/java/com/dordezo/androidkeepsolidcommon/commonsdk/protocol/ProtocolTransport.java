/*
 * Implements KSTransport as a single shared instance that turns builder-made requests into
 * blocking calls over the shared ApiTransport. sendRequest copies the request, adds the stored
 * session id when the request asks for it, picks the URL and send mode from the endpoint type,
 * then waits on a one-permit semaphore. It resumes when the string handler's callback has run
 * handleResponse on the JSON reply and released the permit. handleResponse reads a result code
 * from several JSON shapes, records a new session on success, and re-authenticates and retries
 * once on KS_ERROR_SESSION_SOURED. sendImageRequest waits on its callback the same way for
 * bitmaps. Failed responses pass through the optional localized response provider and reach the
 * caller as a KSException.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.LocalizedResponseProvider;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ApiTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.LogFormatter;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolTransport implements KSTransport {
    static final String TAG = "ProtocolTransport";
    /**
     * Created lazily by getInstance; every caller shares this one object, so the session and
     * provider below are shared too.
     */
    private static ProtocolTransport instance = null;
    private Context context;
    /**
     * Login, password and session id of the current login, or null when not logged in; created or
     * updated by handleResponse whenever a successful reply carries a "session" key.
     */
    private AuthCredentials session;
    /**
     * Reset to false by init; when true, handleResponse saves the credentials through
     * AuthCredentials.save after each login.
     */
    private boolean persistSession;
    /**
     * Null means failed responses reach callers unchanged.
     */
    private LocalizedResponseProvider localizedResponseProvider;
    /**
     * Handed to the AuthCredentials created on the first login; init does not reset it.
     */
    private KSRequestBuilder requestBuilder;

    private ProtocolTransport() {
    }

    /**
     * Synchronized so two threads calling it at the same time cannot create two instances.
     */
    public static synchronized ProtocolTransport getInstance() {
        if (instance == null) {
            instance = new ProtocolTransport();
        }
        return instance;
    }

    /**
     * Drops any session and provider left from an earlier init and initialises ApiTransport with
     * the same context; the request builder is kept.
     */
    public void init(Context context) {
        this.context = context;
        this.session = null;

        this.persistSession = false;
        this.localizedResponseProvider = null;
        ApiTransport.getInstance().init(context);
    }

    @Override
    public void cancelAllRequests() {
        ApiTransport.getInstance().cancelAll();
    }

    @Override
    public void cleanSession() {
        // Only the in-memory credentials are dropped, so later session requests fail with
        // KS_ERROR_NOT_LOGGED_IN; anything stored by AuthCredentials.save is left as is.
        this.session = null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public KSException getLocalizedException(int code) {
        // The bare code becomes a response with a null message, which the provider, if one is set,
        // may replace before it is wrapped.
        return new KSException(localizeResponse(new TransportResponse(code)));
    }

    @Override
    public KSRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    @Override
    public KSImageResponse sendImageRequest(@NonNull KSImageRequest request) throws KSException {
        // One permit: taken before sending, so the second acquire below blocks this thread until
        // the callback releases it.
        final Semaphore semaphore = new Semaphore(1);
        KSResponse resultResponse = null;
        try {
            if (!request.isValidRequest()) {
                throw new IllegalArgumentException("Request must contain url");
            }
            String url = request.getUrl();
            int maxWidth = request.getMaxWidth();
            int maxHeight = request.getMaxHeight();
            Logger.debug(TAG, "sendImageRequest = " + url);
            Logger.debug(TAG, "maxWidth : " + maxWidth);
            Logger.debug(TAG, "maxHeight : " + maxHeight);

            semaphore.acquire();

            ImageResponseHandler imageResponse = new ImageResponseHandler() {
                @Override
                public void onResponseReceived() {
                    Logger.debug(TAG, "onResponseReceived");
                    // Successful image responses are kept as is; only failures go through the
                    // provider.
                    setResponse(isSuccessful() ? getResponse() : localizeResponse(getResponse()));
                    semaphore.release();
                }
            };

            ApiTransport.getInstance().sendImageRequest(url, imageResponse, maxWidth, maxHeight);

            semaphore.acquire();

            resultResponse = imageResponse.getResponse();
        } catch (Exception e) {
            // Validation failures, interrupts and KSExceptions all end here, so the code below
            // sees a response rather than an exception.
            e.printStackTrace();
            Logger.error(TAG, "Unknown error while processing VPNURequest" + e.getMessage());

            if (e instanceof KSException) {
                resultResponse = ((KSException) e).getResponse();
            } else {
                resultResponse = new TransportResponse(e, KSResponse.KS_ERROR_UNKNOWN);
            }
        }

        // A successful response that is not an ImageResponse still counts as failure, because
        // callers get an ImageResponse cast.
        if (!resultResponse.isResultSuccessful() || !(resultResponse instanceof ImageResponse)) {
            throw new KSException(resultResponse);
        }

        return (ImageResponse) resultResponse;
    }

    @Override
    public KSResponse sendRequest(@NonNull KSRequest originalRequest) throws KSException {
        KSResponse resultResponse = null;
        try {
            // Only VpnRequest has the copy, endpoint and session methods used below.
            if (!(originalRequest instanceof VpnRequest)) {
                throw new IllegalArgumentException("Request must be generated by Request Builder!");
            }

            // The session parameter is put on the object returned by copy(), not on originalRequest
            // itself.
            final VpnRequest request = ((VpnRequest) originalRequest).copy();
            if (!request.isValidRequest()) {
                throw new IllegalArgumentException("Request must contain endpoint type and action!");
            }

            Logger.debug(TAG, "sendRequest " + request.getEndpointType());

            if (request.isUseSession()) {
                // Thrown inside the try, so it is caught below and its localized response is
                // rethrown as a new KSException.
                if (session == null || TextUtils.isEmpty(session.getSessionId())) {
                    throw getLocalizedException(KSResponse.KS_ERROR_NOT_LOGGED_IN);
                } else {
                    Logger.debug(TAG, "put session");
                    request.putParameterObject("session", session.getSessionId());
                }
            }

            // An endpoint type with no URL makes resolveUrl throw, which the catch below turns
            // into the exception thrown to the caller.
            int method = request.resolveMethod().value();
            String url = resolveUrl(request);

            HashMap<String, String> arguments = request.getCommonParameters();
            HashMap<String, String> headers = request.getHeaders();
            String tag = request.getTag();
            // Catches a custom endpoint whose URL is empty rather than null.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("Endpoint type was not recognized!");
            }

            Logger.debug(TAG, "method = " + method);
            Logger.debug(TAG, "url = " + url);
            Logger.debug(TAG, "tag = " + tag);
            Logger.debug(TAG, "params : " + LogFormatter.format(arguments.toString()));
            Logger.debug(TAG, "headerParams : " + LogFormatter.format(headers.toString()));

            // Same blocking pattern as sendImageRequest: the second acquire waits for the
            // callback's release.
            final Semaphore semaphore = new Semaphore(1);
            semaphore.acquire();

            // Custom endpoints send the arguments as parameters; every other endpoint sends them
            // in the body.
            ApiTransport.RequestMode requestMode = request.getEndpointType() == KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeCustom
                    ? ApiTransport.RequestMode.PARAMS : ApiTransport.RequestMode.BODY;

            StringResponseHandler stringResponse = new StringResponseHandler() {
                @Override
                public void onResponseReceived() {
                    Logger.debug(TAG, "onResponseReceived");

                    // Only transport-level successes are parsed; handleResponse may still turn
                    // them into failures, which are then localized.
                    KSResponse response = isSuccessful() ? handleResponse(request, getResponse()) : getResponse();

                    if (!response.isResultSuccessful()) {
                        response = localizeResponse(response);
                    }

                    setResponse(response);

                    semaphore.release();
                }
            };

            // The same handler object serves as both success and error listener, so both paths end
            // in onResponseReceived.
            ApiTransport.getInstance().sendRequest(method, url, tag, arguments, headers, requestMode,
                    stringResponse, stringResponse, true);

            semaphore.acquire();

            resultResponse = stringResponse.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "Unknown error while processing VPNURequest" + e.getMessage());

            if (e instanceof KSException) {
                resultResponse = ((KSException) e).getResponse();
            } else {
                resultResponse = new TransportResponse(e, KSResponse.KS_ERROR_UNKNOWN);
            }
        }

        // Success returns the response; every other outcome, including errors caught above,
        // reaches the caller as a KSException.
        if (!resultResponse.isResultSuccessful()) {
            throw new KSException(resultResponse);
        }

        return resultResponse;
    }

    @Override
    public void setAuthDelegate(@Nullable KSAuthDelegate delegate) {
        // With no session yet the delegate is dropped; it is not stored for a session created by a
        // later login.
        if (this.session != null) {
            this.session.setAuthDelegate(delegate);
        }
    }

    @Override
    public void setLocalizedResponseProvider(@Nullable LocalizedResponseProvider provider) {
        localizedResponseProvider = provider;
    }

    @Override
    public void setRequestBuilder(KSRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    //-----------------------------------------------------------------

    private KSResponse localizeResponse(KSResponse rawResponse) {
        // Passes the response through the provider when one is set, else returns it unchanged.
        KSResponse response = rawResponse;
        if (localizedResponseProvider != null) {
            response = localizedResponseProvider.getLocalizedResponse(response);
        }
        return response;
    }

    /**
     * Turns a transport-level success into the final response by reading the result code from the
     * JSON body; may record a session or send further requests before returning.
     */
    private KSResponse handleResponse(VpnRequest request, KSResponse response) {
        String responseMessage;
        try {
            JSONObject json = new JSONObject(response.getResponseMessage());

            int retCode = -1;
            // parseResponseCode returns -1 when no code is found, and -1 then falls to the default
            // branch.
            if (-1 != parseResponseCode(json, response)) {
                retCode = parseResponseCode(json, response);
            }

            switch (retCode) {
                case KSResponse.KS_RESULT_CODE_SUCCESS: {
                    if (json.has("session")) {
                        String session = json.getString("session");
                        // Login and password come from this request's own parameters, so the
                        // stored credentials are those sent with the request that got the session.
                        String login = request.getParameterObject("login");
                        String password = request.getParameterObject("password");
                        if (this.session != null) {
                            this.session.setLogin(login);
                            this.session.setPassword(password);
                        } else {
                            this.session = new AuthCredentials(this.requestBuilder, login, password);
                        }
                        this.session.setSessionId(session);

                        if (isPersistSession()) {
                            AuthCredentials.save(this.session);
                        }

                        // These fields are stripped from the JSON handed back to the caller; the
                        // session id has already been stored above.
                        json.remove("session");
                        json.remove("ws_session");
                        json.remove("ssi_saved_native_pass");
                        json.remove("cryptokeys");
                        json.remove("eventsession");

                        responseMessage = json.toString();
                    } else {
                        responseMessage = json.toString();
                    }
                    break;
                }
                case KSResponse.KS_ERROR_SESSION_SOURED:
                    // Service unavailable: re-authenticate and retry the request once
                    try {
                        if (this.session == null || request.retried) {
                            // Without a session there is nothing to re-authenticate with, and a
                            // retry is not retried again, so 503 maps to 2500.
                            return new TransportResponse(KSResponse.KS_ERROR_SESSION_DEATH_CANT_RECOVER);
                        }

                        // Sends the session's own request first and retries the original only if
                        // it succeeds. Each call goes back through sendRequest, so a failure
                        // arrives as a KSException and is returned as its response.
                        // The session's request is not retried either, so a 503 to it ends here.
                        VpnRequest sessionRequest = (VpnRequest) this.session.createRequest();
                        sessionRequest.retried = true;
                        KSResponse sessionResponse = sendRequest(sessionRequest);
                        if (sessionResponse.isResultSuccessful()) {
                            request.retried = true;
                            // sendRequest makes a fresh copy and, when the request uses the
                            // session, adds the current session id, which the session request has
                            // just updated in handleResponse.
                            return sendRequest(request);
                        }

                        return new TransportResponse(KSResponse.KS_ERROR_SESSION_DEATH_CANT_RECOVER);
                    } catch (KSException e) {
                        return e.getResponse();
                    }

                default:
                    // The response takes the parsed code even when it is -1, so it fails
                    // isResultSuccessful and the callback localizes it.
                    response.setResponseCode(retCode);
                    responseMessage = parseErrorMessage(json);
            }

            response.setResponseMessage(responseMessage);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "KS_ERROR_UNEXPECTED_SERVER_RESPONSE!");
            // A body that is not a JSON object, or any other error while handling it, becomes
            // KS_ERROR_UNEXPECTED_SERVER_RESPONSE.
            return new TransportResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE);
        }

        return response;
    }

    /**
     * Maps the endpoint type to a URL from ApiTransport, or to the request's own URL for custom
     * endpoints; throws when the chosen URL is null.
     */
    private String resolveUrl(VpnRequest request) throws KSException {
        Logger.debug(TAG, "getURLString " + request.getEndpointType().toString());
        String url = null;
        VpnRequest.VPNURequestEndpointType type = request.getEndpointType();
        switch (type) {
            case VPNURequestEndpointTypeDordeZoAPI:
                url = ApiTransport.getSecondaryUrl();
                break;

            case VPNURequestEndpointTypeServiceAPI:
                url = ApiTransport.getServerUrl();
                break;

            case VPNURequestEndpointTypeDordeZoAuth:
                url = ApiTransport.getAuthUrl();
                break;

            case BVPNURequestEndpointTypeAPI:
                url = ApiTransport.getAuthBvpnUrl();
                break;

            case VPNURequestEndpointTypeDNSAPI:
                url = ApiTransport.getDnsUrl();
                break;

            case VPNURequestEndpointTypeCustom:
                url = request.getCustomUrl();
                break;
        }

        if (url == null) {
            Logger.error(TAG, "can not recognize endpoint type!");
            throw new KSException(new TransportResponse(KSResponse.KS_ERROR_UNKNOWN));
        }

        return url;
    }

    /**
     * Returns errors[0].short_desc when the object has both "errors" and "meta", else the
     * top-level "error" value; for example {"errors":[{"short_desc":"x"}],"meta":{}} gives "x" and
     * {"error":"y"} gives "y". Null when the array is empty, short_desc is absent or a key lookup
     * fails.
     */
    private String parseErrorMessage(JSONObject object) {
        String resultString = null;
        try {
            String keyShortName = "error";
            if (object.has("errors") && object.has("meta")) {
                JSONArray jArray = object.getJSONArray("errors");
                if (jArray.length() <= 0) {
                    return null;
                }
                object = jArray.getJSONObject(0);
                if (object.has("short_desc")) {
                    keyShortName = "short_desc";
                } else {
                    return null;
                }
            }
            resultString = object.getString(keyShortName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultString;
    }

    /**
     * Reads the code from "response", else "responce", else errors[0].code when both "errors" and
     * "meta" exist; an empty errors array yields the code already on the response, and any other
     * shape or failed lookup yields -1.
     */
    private int parseResponseCode(JSONObject object, KSResponse response) {
        int resultInt = -1;
        try {
            String keyShortName = "";
            if (object.has("response")) {
                keyShortName = "response";
            } else if (object.has("responce")) {
                keyShortName = "responce";
            } else if (object.has("errors") && object.has("meta")) {
                JSONArray jArray = object.getJSONArray("errors");
                if (jArray.length() <= 0) {
                    resultInt = response.getResponseCode();
                    return resultInt;
                }
                object = jArray.getJSONObject(0);
                if (object.has("code")) {
                    keyShortName = "code";
                } else {
                    return resultInt;
                }
            } else {
                return resultInt;
            }
            resultInt = object.getInt(keyShortName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultInt;
    }

    private boolean isPersistSession() {
        return persistSession;
    }

    //-----------------------------------------------------------------

    /**
     * Response handler. Wraps the string payload received from server into a response.
     */
    abstract class StringResponseHandler implements Response.ErrorListener,
            Response.Listener<String> {

        /**
         * Set by the Volley callbacks, replaced by onResponseReceived through setResponse, and
         * read by the waiting thread once the semaphore is released.
         */
        private KSResponse response;

        @Override
        public void onErrorResponse(VolleyError error) {
            // Without an HTTP response there is no status or body to use, so a general server
            // error is recorded.
            if (error == null || error.networkResponse == null) {
                response = new TransportResponse(KSResponse.KS_GENERAL_SERVER_ERROR);
            } else {
                String body = new String(error.networkResponse.data);
                if (body == null) {
                    body = new String();
                }

                Logger.debug(TAG, "VolleyResponseHandler onErrorResponse " + error.networkResponse.statusCode + " " +
                        error.getMessage() + "\nBody: " + body);

                // Bodies with both "errors" and "meta" are passed on as successes so that
                // handleResponse can read the code and message from them; other errors keep the
                // HTTP status and Volley's message.
                if (!isErrorBody(body)) {
                    response = new TransportResponse(error.networkResponse.statusCode, error.getMessage());
                } else {
                    response = new TransportResponse(KSResponse.KS_RESULT_CODE_SUCCESS, body);
                }
            }

            onResponseReceived();
        }

        @Override
        public void onResponse(String body) {
            Logger.debug(TAG, "VolleyResponseHandler onResponse " + body);
            // Every body that reaches this listener is recorded as a success; handleResponse
            // decides the real result from its JSON.
            response = new TransportResponse(KSResponse.KS_RESULT_CODE_SUCCESS, body);
            onResponseReceived();
        }

        public abstract void onResponseReceived();

        public void setResponse(KSResponse response) {
            this.response = response;
        }

        public boolean isSuccessful() {
            return response.isResultSuccessful();
        }

        /**
         * True only for a JSON object that has both "errors" and "meta"; a body that does not
         * parse gives false.
         */
        public boolean isErrorBody(String body) {
            try {
                JSONObject json = new JSONObject(body);
                return (json.has("errors") && json.has("meta"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        public KSResponse getResponse() {
            return response;
        }
    }

    /**
     * Image response handler. Wraps the image received from server into an image response.
     */
    abstract class ImageResponseHandler implements ImageLoader.ImageListener {

        private KSResponse response;

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // The bitmap is wrapped with a success code; ImageResponse is what sendImageRequest
            // requires.
            this.response = new ImageResponse(KSResponse.KS_RESULT_CODE_SUCCESS, response.getBitmap());
            onResponseReceived();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Same as the string handler: with no HTTP response a general server error is
            // recorded, otherwise the HTTP status and Volley's message are kept.
            if (error == null || error.networkResponse == null) {
                response = new TransportResponse(KSResponse.KS_GENERAL_SERVER_ERROR);
            } else {
                Logger.debug(TAG, "VolleyResponseHandler onErrorResponse " + error.networkResponse.statusCode + " " + error.getMessage());
                response = new TransportResponse(error.networkResponse.statusCode, error.getMessage());
            }

            onResponseReceived();
        }

        public abstract void onResponseReceived();

        public void setResponse(KSResponse response) {
            this.response = response;
        }

        public boolean isSuccessful() {
            return response.isResultSuccessful();
        }

        public KSResponse getResponse() {
            return response;
        }
    }
}
