package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;

import java.util.concurrent.Future;

/**
 * Validates one purchase item. The item must be non-null, and the callback may be null. The
 * blocking form reports the outcome as a boolean and throws KSException when the request fails.
 */
public interface KSPurchaseManager {

    /**
     * Validate purchase item.
     * @param purchaseItem a KSPurchaseItem object.
     * @return true if validation was successful.
     * @throws KSException throws in case of invalid request.
     */
    boolean validatePurchaseItem(@NonNull KSPurchaseItem purchaseItem) throws KSException;

    /**
     * Validate purchase item asynchronously.
     * @param purchaseItem a KSPurchaseItem object.
     * @param callback result callback.
     * @return a Future containing the Boolean object. True if validation was successful.
     */
    Future<Boolean> validatePurchaseItemAsync(@NonNull KSPurchaseItem purchaseItem, @Nullable ResultCallback<Boolean> callback);
}
