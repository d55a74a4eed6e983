package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import java.util.Map;

/**
 * One purchase to validate: its ID and receipt, whether it is a subscription, whether it needs a
 * charge, and extra parameters sent along with it (may be null).
 */
public class KSPurchaseItem {
    private final String purchaseID;
    private final String receipt;
    private final boolean subscription;
    private final boolean needCharge;
    private final Map<String, String> additionalInfo;

    public KSPurchaseItem(String purchaseID, String receipt, boolean subscription, boolean needCharge,
                          Map<String, String> additionalInfo) {
        this.purchaseID = purchaseID;
        this.receipt = receipt;
        this.subscription = subscription;
        this.needCharge = needCharge;
        this.additionalInfo = additionalInfo;
    }

    public String getPurchaseID() {
        return purchaseID;
    }

    public String getReceipt() {
        return receipt;
    }

    public boolean isSubscription() {
        return subscription;
    }

    public boolean isNeedCharge() {
        return needCharge;
    }

    public Map<String, String> getAdditionalInfo() {
        return additionalInfo;
    }
}
