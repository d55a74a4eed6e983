/*
 * Turns account API calls into entity objects. Each blocking method builds a request with the
 * transport's request builder, sends it through the transport and maps the JSON answer to
 * KSAccountUserInfo, KSAccountStatus, or lists of devices and per-device statistics;
 * changeUserName instead returns the response's success flag. A body that is not JSON, and for
 * user info, devices and statistics a body of the wrong shape, becomes the transport's localized
 * KS_ERROR_UNEXPECTED_SERVER_RESPONSE. Each Async variant wraps its blocking twin in a Callable
 * and submits it to this instance's CallbackExecutor. The transport, its builder and the executor
 * are set once in the constructor and shared by all calls.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.account;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDevice;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDeviceStatistic;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.CallbackExecutor;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account queries for the signed-in user. Every request goes with the session the transport
 * keeps, so without one it fails with the localized 3001 before any network call. The async
 * methods run the blocking ones on a cached thread pool and pass the outcome to the callback.
 */
public class AccountService implements KSAccountManager {

    private static final String TAG = AccountService.class.getSimpleName();
    /**
     * Every request, and every localized error thrown here, goes through this one transport.
     */
    private KSTransport transport;
    private CallbackExecutor asyncExecutor;
    /**
     * Taken from the transport once, so every request uses the builder the transport had at
     * construction.
     */
    private final KSRequestBuilder requestBuilder;

    public AccountService(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();

        // Each service gets its own cached pool: threads are made on demand, reused while busy
        // calls overlap, and end after sitting idle.
        ExecutorService service = Executors.newCachedThreadPool();
        this.asyncExecutor = new CallbackExecutor(service);
    }

    /**
     * Sends the request and reads its message as a JSON object. A body that is not a JSON object
     * fails with the localized error 1000.
     */
    @NonNull
    private JSONObject sendForJson(@NonNull KSRequest request) throws KSException {
        // Any failure sendRequest reports as a KSException passes through unchanged; only the JSON
        // step below is mapped here.
        KSResponse response = transport.sendRequest(request);
        try {
            return new JSONObject(response.getResponseMessage());
        } catch (JSONException e) {
            Logger.error(TAG, "Can not parse server response! " + e.getMessage());
            // Throwing the transport's localized exception keeps parse failures in the same
            // KSException form as transport failures, so callers handle one type.
            throw transport.getLocalizedException(KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE);
        }
    }

    @Override
    public KSAccountUserInfo getUserInfo() throws KSException {
        Logger.debug(TAG, "getUserInfo");
        // User info goes through buildAuthRequest, while status, devices and statistics use
        // buildAPIRequest.
        JSONObject json = sendForJson(requestBuilder.buildAuthRequest(KSRequestBuilder.ACTION_ACCOUNT_INFO));
        try {
            // The constructor's JSONException means the body was a JSON object of the wrong shape,
            // which is reported like an unreadable body.
            return new KSAccountUserInfo(json);
        } catch (JSONException e) {
            Logger.error(TAG, "Can not parse user info! " + e.getMessage());
            throw transport.getLocalizedException(KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE);
        }
    }

    @Override
    public Future<KSAccountUserInfo> getUserInfoAsync(@Nullable ResultCallback<KSAccountUserInfo> callback) {
        // call() may throw Exception, so the KSException from getUserInfo reaches the executor,
        // which hands it to the callback.
        Callable<KSAccountUserInfo> tCallable = new Callable<KSAccountUserInfo>() {
            @Override
            public KSAccountUserInfo call() throws Exception {
                return getUserInfo();
            }
        };
        // The callback may be null; the returned Future still carries the result or the failure.
        return asyncExecutor.submit(tCallable, callback);
    }

    @Override
    public KSAccountStatus getStatus() throws KSException {
        Logger.debug(TAG, "getStatus");
        JSONObject json = sendForJson(requestBuilder.buildAPIRequest(KSRequestBuilder.ACTION_ACCOUNT_STATUS));
        // Unlike the other readers, JSONException from building the status is not caught here.
        return new KSAccountStatus(json);
    }

    @Override
    public Future<KSAccountStatus> getStatusAsync(@Nullable ResultCallback<KSAccountStatus> callback) {
        Callable<KSAccountStatus> tCallable = new Callable<KSAccountStatus>() {
            @Override
            public KSAccountStatus call() throws Exception {
                return getStatus();
            }
        };
        return asyncExecutor.submit(tCallable, callback);
    }

    /**
     * The devices come from the "devices" array of the answer; a bad entry fails the whole list
     * with the localized error 1000.
     */
    @Override
    public List<KSAccountDevice> getDevices() throws KSException {
        Logger.debug(TAG, "getDevices");
        JSONObject json = sendForJson(requestBuilder.buildAPIRequest(KSRequestBuilder.ACTION_VPN_DEVICES_LIST));
        try {
            // A missing "devices" key throws here, so the whole call fails with the localized
            // parse error rather than returning an empty list.
            JSONArray devicesJson = json.getJSONArray("devices");
            List<KSAccountDevice> result = new ArrayList<>();
            // An empty array gives an empty list; with three entries where the second is not a
            // valid object, no partial list is returned.
            for (int i = 0; i < devicesJson.length(); i++) {
                result.add(new KSAccountDevice(devicesJson.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            Logger.error(TAG, "Can not parse devices! " + e.getMessage());
            throw transport.getLocalizedException(KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE);
        }
    }

    @Override
    public Future<List<KSAccountDevice>> getDevicesAsync(@Nullable ResultCallback<List<KSAccountDevice>> callback) {
        Callable<List<KSAccountDevice>> tCallable = new Callable<List<KSAccountDevice>>() {
            @Override
            public List<KSAccountDevice> call() throws Exception {
                return getDevices();
            }
        };
        return asyncExecutor.submit(tCallable, callback);
    }

    /**
     * The device goes as its identifier under "deviceid"; the days come from the "history" array
     * of the answer.
     */
    @Override
    public List<KSAccountDeviceStatistic> getStatisticsForDevice(@NonNull KSAccountDevice device) throws KSException {
        // The device must be non-null: its identifier is read for the log before the request is
        // built.
        Logger.debug(TAG, "getStatisticsForDevice " + device.getIdentifier());
        KSRequest request = requestBuilder.buildAPIRequest(KSRequestBuilder.ACTION_SESSION_HISTORY_BY_DEVICE);
        // Set after buildAPIRequest and before sending; the builder's request carries only the
        // action until now.
        request.putParameterObject("deviceid", device.getIdentifier());
        JSONObject json = sendForJson(request);
        try {
            JSONArray historyJson = json.getJSONArray("history");
            List<KSAccountDeviceStatistic> result = new ArrayList<>();
            // Each history entry becomes one statistic, in the order the server lists them.
            for (int i = 0; i < historyJson.length(); i++) {
                result.add(new KSAccountDeviceStatistic(historyJson.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            Logger.error(TAG, "Can not parse device statistics! " + e.getMessage());
            throw transport.getLocalizedException(KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE);
        }
    }

    @Override
    public Future<List<KSAccountDeviceStatistic>> getStatisticsForDeviceAsync(@NonNull final KSAccountDevice device,
                @Nullable ResultCallback<List<KSAccountDeviceStatistic>> callback) {
        // device is final so the anonymous Callable can capture it for the pool thread.
        Callable<List<KSAccountDeviceStatistic>> tCallable = new Callable<List<KSAccountDeviceStatistic>>() {
            @Override
            public List<KSAccountDeviceStatistic> call() throws Exception {
                return getStatisticsForDevice(device);
            }
        };
        return asyncExecutor.submit(tCallable, callback);
    }

    /**
     * Both names are sent as given, under the keys the user info is read from.
     */
    @Override
    public boolean changeUserName(String firstName, String lastName) throws KSException {
        Logger.debug(TAG, "changeUserName");
        KSRequest request = requestBuilder.buildAuthRequest(KSRequestBuilder.ACTION_CHANGE_USER);
        request.putParameterObject("firstname", firstName);
        request.putParameterObject("lastname", lastName);
        // The answer body is not parsed, so the updated names are only seen by calling getUserInfo
        // again.
        return transport.sendRequest(request).isResultSuccessful();
    }
}
