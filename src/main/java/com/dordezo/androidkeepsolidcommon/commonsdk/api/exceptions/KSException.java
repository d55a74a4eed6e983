package com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;

/**
 * Failure of an SDK call. It carries the KSResponse that describes the failure; its message and
 * localized message are that response's message, which the screens show as is.
 */
public class KSException extends Exception {

    private final KSResponse response;

    public KSException(KSResponse response) {
        super();
        this.response = response;
    }

    public KSResponse getResponse() {
        return response;
    }

    /**
     * Read from the response each time, so a message localized in place after construction is
     * the one returned.
     */
    @Override
    public String getMessage() {
        return response != null ? response.getResponseMessage() : null;
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }
}
