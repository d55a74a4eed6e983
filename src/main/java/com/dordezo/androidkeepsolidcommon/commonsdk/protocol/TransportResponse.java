/*
 * Holds a mutable response code and message, where success means the code equals
 * KS_RESULT_CODE_SUCCESS, and can be built from a code, a code and message, or an exception.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;

/**
 * Encapsulates transport response data.
 */
public class TransportResponse implements KSResponse {

    /**
     * May be null, for example when built from a code alone.
     */
    private String responseMessage;
    private int responseCode;

    public TransportResponse(int responseCode) {
        this(responseCode, null);
    }

    public TransportResponse(int responseCode, String responseMessage) {
        setCodeAndMessage(responseCode, responseMessage);
    }

    /**
     * The message comes from exception.getMessage(), which may be null; the given code is used
     * instead of any code the exception carries.
     */
    public TransportResponse(Exception exception, int resultCode) {
        setFromException(exception, resultCode);
    }

    public void setCodeAndMessage(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public void setFromException(Exception exception, int resultCode) {
        this.responseCode = resultCode;
        this.responseMessage = exception.getMessage();
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * @return true if response code is 200 (OK)
     */
    @Override
    public boolean isResultSuccessful() {
        // Any other code, including -1, counts as failure.
        return responseCode == KS_RESULT_CODE_SUCCESS;
    }

    @Override
    public void setResponseCode(int code) {
        this.responseCode = code;
    }

    @Override
    public void setResponseMessage(String message) {
        this.responseMessage = message;
    }
}
