/*
 * Sends a Google Play purchase to the server for validation through the shared KSTransport.
 * validatePurchaseItem checks that the item carries a purchase ID and a receipt, builds an
 * "apppurchase" API request from its fields and any extra key/value pairs, and reports whether the
 * server response was successful. validatePurchaseItemAsync runs that same method on this
 * manager's own cached thread pool via CallbackExecutor.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.account;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSPurchaseManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.CallbackExecutor;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PurchaseManagerImpl implements KSPurchaseManager {

    private static final String TAG = AccountService.class.getSimpleName();
    private KSTransport transport;
    private CallbackExecutor asyncExecutor;
    private final KSRequestBuilder requestBuilder;

    public PurchaseManagerImpl(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();

        ExecutorService service = Executors.newCachedThreadPool();
        this.asyncExecutor = new CallbackExecutor(service);
    }
    @Override
    public boolean validatePurchaseItem(@NonNull KSPurchaseItem purchaseItem) throws KSException {
        // A null item, or one with a null or empty purchase ID or receipt, is refused with
        // localized error 343 before any network call.
        if (purchaseItem == null ||
                TextUtils.isEmpty(purchaseItem.getPurchaseID()) ||
                TextUtils.isEmpty(purchaseItem.getReceipt())) {
            throw transport.getLocalizedException(343);
        }

        KSRequest request = requestBuilder.buildAPIRequest("apppurchase");
        request.putParameterObject("purchaseid",  purchaseItem.getPurchaseID());
        request.putParameterObject("receipt",  purchaseItem.getReceipt());
        request.putParameterObject("purch_type",  "google_play_purch");
        // Booleans go over the wire as the strings "1" or "0"; for example, a subscription that
        // needs no charge sends autoRenewing "1" and charge "0".
        request.putParameterObject("autoRenewing",  "" + (purchaseItem.isSubscription() ? 1 : 0));
        request.putParameterObject("charge",  "" + (purchaseItem.isNeedCharge() ? 1 : 0));

        // Extra info is optional: a null map adds nothing, and the map's entries are put after the
        // fixed parameters above.
        if(purchaseItem.getAdditionalInfo() != null) {
            for (Map.Entry<String, String> entry : purchaseItem.getAdditionalInfo().entrySet()) {
                request.putParameterObject(entry.getKey(), entry.getValue());
            }
        }

        // Only the response's success flag is kept; no other response data reaches the caller.
        return transport.sendRequest(request).isResultSuccessful();
    }

    @Override
    public Future<Boolean> validatePurchaseItemAsync(@NonNull final KSPurchaseItem purchaseItem, @Nullable ResultCallback<Boolean> callback) {
        Callable<Boolean> tCallable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Runs on a pool thread, so the null and empty checks above throw on that thread,
                // not in the caller's.
                return validatePurchaseItem(purchaseItem);
            }
        };
        return asyncExecutor.submit(tCallable, callback);
    }
}
