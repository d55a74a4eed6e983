package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

/**
 * Gives a failed response the localized text the user sees for its code.
 */
public interface LocalizedResponseProvider {

    KSResponse getLocalizedResponse(KSResponse response);
}
