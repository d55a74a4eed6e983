/*
 * Stand-in for Google Mobile Ads, which no registry serves here. An ad with a non-empty unit id
 * "loads" (onAdLoaded is posted to the main thread); nothing is fetched or shown from a network.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
