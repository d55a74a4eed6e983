/*
 * Describes an image to load from a URL, with optional size bounds. The one-argument constructor
 * leaves both bounds at 0, and isValidRequest rejects only a null or empty URL.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageRequest;

public class UrlImageRequest implements KSImageRequest {
    private String url;
    private int maxWidth;
    private int maxHeight;

    public UrlImageRequest(String url) {
        this.url = url;
        maxWidth = 0;
        maxHeight = 0;
    }

    /**
     * Chains to the one-argument constructor, then overwrites its zero bounds.
     */
    public UrlImageRequest(String url, int maxWidth, int maxHeight) {
        this(url);
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean isValidRequest() {
        return !TextUtils.isEmpty(url);
    }
}
