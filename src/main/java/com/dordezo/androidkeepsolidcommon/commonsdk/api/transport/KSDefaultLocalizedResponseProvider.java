/*
 * Turns failed KSResponse objects into ones that carry a user-facing message. A single shared
 * instance comes from getInstance, and init must be called before the first lookup: it stores the
 * application context and fills a static map from response code to localized text.
 * getLocalizedResponse passes successful responses through unchanged. For any other response it
 * looks up the code in that map, falls back to the generic unknown-error string, and writes the
 * text into the response it was given.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import android.content.Context;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.R;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.TransportResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.brand.BrandStringResolver;

import java.util.HashMap;
import java.util.Map;

public class KSDefaultLocalizedResponseProvider implements LocalizedResponseProvider {

    private static final String LOG_TAG = "KSDefaultLocalizedResponseProvider";

    /**
     * Static, so it is shared by every caller and built at most once; it stays null until init or
     * initMap runs.
     */
    static Map<Integer, String> responses;
    /**
     * Application context, used both to build the map and to resolve the fallback string on each
     * failed lookup.
     */
    private Context mContext;
    private static KSDefaultLocalizedResponseProvider mInstance;

    private KSDefaultLocalizedResponseProvider() {}

    /**
     * Synchronized so that concurrent first calls create only one instance; that instance has no
     * context until init is called on it.
     */
    public synchronized static KSDefaultLocalizedResponseProvider getInstance() {
        if (mInstance == null) {
            mInstance = new KSDefaultLocalizedResponseProvider();
        }
        return mInstance;
    }

    @Override
    public KSResponse getLocalizedResponse(KSResponse response) {
        // A null response is replaced by a new KS_ERROR_UNKNOWN response and passed through this
        // method again; that object is not null, so the recursion goes one level deep.
        if (response == null) return getLocalizedResponse(new TransportResponse(KSResponse.KS_ERROR_UNKNOWN));

        if (response.isResultSuccessful()) return response;

        // Codes with no entry get the generic text, for example 503 (KS_ERROR_SESSION_SOURED) or
        // any 4001–4007 service code, since none of these is put into the map.
        String localizedMessage = responses.get(response.getResponseCode());
        if (TextUtils.isEmpty(localizedMessage)) {
            localizedMessage = BrandStringResolver.getLocalizedString(mContext, R.string.VPNU_ERROR_UNKNOWN);
        }

        // Changes the caller's object in place and returns that same object, so the message is
        // never copied.
        response.setResponseMessage(localizedMessage);
        return response;
    }

    /**
     * Must precede getLocalizedResponse, which reads both mContext and the map.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        initMap();
    }

    public Map<Integer, String> initMap() {

        // Only the first call fills the map. A later init with another context updates mContext,
        // but the stored strings stay as they were resolved the first time. Calling this before
        // init resolves them with a null context.
        if (responses == null) {
            responses = new HashMap<>();

            // The success code maps to a literal key rather than a resolved string; successful
            // responses leave getLocalizedResponse before the lookup.
            responses.put(KSResponse.KS_RESULT_CODE_SUCCESS, "S_SUCCESS_SERV");
            // The templates up to the purchase error get their own code as the format argument,
            // e.g. 500 here and 501 for KS_INVALID_REQUEST.
            responses.put(KSResponse.KS_GENERAL_SERVER_ERROR, String.format(BrandStringResolver.getLocalizedString(mContext, R.string.S_GENERAL_ERROR), KSResponse.KS_GENERAL_SERVER_ERROR));
            responses.put(KSResponse.KS_INVALID_REQUEST, String.format(BrandStringResolver.getLocalizedString(mContext, R.string.S_INVALID_REQUEST_SERV), KSResponse.KS_INVALID_REQUEST));
            responses.put(KSResponse.KS_INVALID_PARAMS, String.format(BrandStringResolver.getLocalizedString(mContext, R.string.S_INVALID_PARAMS), KSResponse.KS_INVALID_PARAMS));
            responses.put(KSResponse.KS_INVALID_DB_CONNECTION_SERV, String.format(BrandStringResolver.getLocalizedString(mContext, R.string.S_INVALID_DB_CONNECTION_SERV), KSResponse.KS_INVALID_DB_CONNECTION_SERV));
            responses.put(KSResponse.KS_ENCRYPTYON_FAILURE_SERV, String.format(BrandStringResolver.getLocalizedString(mContext, R.string.S_ENCRYPTYON_FAILURE_SERV), KSResponse.KS_ENCRYPTYON_FAILURE_SERV));
            responses.put(KSResponse.KS_INVALID_URL_SERV, String.format(BrandStringResolver.getLocalizedString(mContext, R.string.S_INVALID_URL_SERV), KSResponse.KS_INVALID_URL_SERV));
            responses.put(KSResponse.KS_INVALID_PURCHASE_SERV, String.format(BrandStringResolver.getLocalizedString(mContext, R.string.S_INVALID_PURCHASE_SERV), KSResponse.KS_INVALID_PURCHASE_SERV));
            // From here on, the resolved string is stored as-is, with no code inserted.
            responses.put(KSResponse.KS_INVALID_USERNAME_SERV, BrandStringResolver.getLocalizedString(mContext, R.string.S_INVALID_USERNAME_SERV));
            responses.put(KSResponse.KS_ALREADY_CONFIRMED_SERV, BrandStringResolver.getLocalizedString(mContext, R.string.S_ALREADY_CONFIRMED_SERV));
            responses.put(KSResponse.KS_LOGIN_ATTEMPTS_EXCEEDED_SERV, BrandStringResolver.getLocalizedString(mContext, R.string.S_LOGIN_ATTEMPTS_EXCEEDED_SERV));
            responses.put(KSResponse.KS_TOO_MUCH_REGS, BrandStringResolver.getLocalizedString(mContext, R.string.S_TOO_MUCH_REGS));
            responses.put(KSResponse.KS_TOO_MUCH_MAIL, BrandStringResolver.getLocalizedString(mContext, R.string.S_TOO_MUCH_MAIL));
            responses.put(KSResponse.KS_TOO_MANY_DEVICES, BrandStringResolver.getLocalizedString(mContext, R.string.S_TOO_MANY_DEVICES));
            responses.put(KSResponse.KS_USER_ALREADY_EXIST, BrandStringResolver.getLocalizedString(mContext, R.string.S_USER_ALREADY_EXIST));
            responses.put(KSResponse.KS_NEED_CONFIRM_EMAIL, BrandStringResolver.getLocalizedString(mContext, R.string.S_NEED_CONFIRM_EMAIL));
            responses.put(KSResponse.KS_ACCOUNT_CANT_BE_USED, BrandStringResolver.getLocalizedString(mContext, R.string.S_ACCOUNT_CANT_BE_USED));
            responses.put(KSResponse.KS_USER_BANNED, BrandStringResolver.getLocalizedString(mContext, R.string.S_USER_BANNED));
            responses.put(KSResponse.KS_USER_DELETED, BrandStringResolver.getLocalizedString(mContext, R.string.S_USER_DELETED));
            responses.put(KSResponse.KS_PROFILE_IS_INCORRECT, BrandStringResolver.getLocalizedString(mContext, R.string.S_PROFILE_IS_INCORRECT));
            
            //internal errors
            responses.put(KSResponse.KS_ERROR_UNKNOWN, BrandStringResolver.getLocalizedString(mContext, R.string.VPNU_ERROR_UNKNOWN));
            // Client-side codes (1000 and up, plus -1) share the same map, so they are localized
            // the same way as server codes.
            responses.put(KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE, BrandStringResolver.getLocalizedString(mContext, R.string.VPNU_UNEXPECTED_SERVER_RESPONSE));
            responses.put(KSResponse.KS_ERROR_NOT_SUPPORTED, BrandStringResolver.getLocalizedString(mContext, R.string.VPNU_NOT_SUPPORTED));
            responses.put(KSResponse.KS_ERROR_INVALID_CREDENTIALS, BrandStringResolver.getLocalizedString(mContext, R.string.VPNU_ERROR_INVALID_CREDENTIALS));
            responses.put(KSResponse.KS_ERROR_SERVER_ITEM_REGION_EMPTY, BrandStringResolver.getLocalizedString(mContext, R.string.VPNU_SERVER_ITEM_REGION_EMPTY));
            responses.put(KSResponse.KS_ERROR_SESSION_DEATH_CANT_RECOVER, BrandStringResolver.getLocalizedString(mContext, R.string.VPNU_SESSION_DEATH_CANT_RECOVER));
            responses.put(KSResponse.KS_ERROR_NOT_LOGGED_IN, BrandStringResolver.getLocalizedString(mContext, R.string.VPNU_LOGINPASS_EMPTY));
            responses.put(KSResponse.KS_PROXY_AUTHENTICATION_REQUIRED_CODE, BrandStringResolver.getLocalizedString(mContext, R.string.S_VPNU_PROXY_AUTHENTICATION_REQUIRED_CODE));
        }

        // Returns the shared static map itself, not a copy.
        return responses;
    }
}
