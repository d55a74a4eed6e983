package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

/**
 * An image to load by url. A max width or height of 0 leaves that size unbounded.
 */
public interface KSImageRequest {

    int getMaxHeight();

    int getMaxWidth();

    String getUrl();

    boolean isValidRequest();
}
