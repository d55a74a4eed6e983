/*
 * Sends requests synchronously and throws KSException on failure, with image requests going
 * through their own method. The transport keeps a replaceable request builder, a provider for
 * localized responses, an auth delegate that may be null, and session state that cleanSession
 * resets.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import android.content.Context;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSAuthDelegate;

public interface KSTransport {

    void cleanSession();

    KSRequestBuilder getRequestBuilder();

    void setRequestBuilder(KSRequestBuilder requestBuilder);

    KSResponse sendRequest(KSRequest request) throws KSException;

    KSImageResponse sendImageRequest(KSImageRequest imageRequest) throws KSException;

    Context getContext();

    void cancelAllRequests();

    /**
     * Builds an exception from a bare response code rather than from a response object.
     */
    KSException getLocalizedException(int responseCode);

    void setLocalizedResponseProvider(LocalizedResponseProvider localizedResponseProvider);

    void setAuthDelegate(@Nullable KSAuthDelegate delegate);
}
