package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;

/**
 * Receives the outcome of an Async call on the main thread: the result, or the KSException the
 * call failed with.
 */
public interface ResultCallback<T> {

    void onResult(T result);

    void onError(KSException exception);
}
