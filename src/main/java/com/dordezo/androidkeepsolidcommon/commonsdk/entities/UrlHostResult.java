package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import java.util.HashMap;

/**
 * Outcome of checking one censorship test URL: whether the host answered with the expected text.
 */
public class UrlHostResult {
    private final String url;
    private final boolean available;

    public UrlHostResult(String url, boolean available) {
        this.url = url;
        this.available = available;
    }

    /**
     * The entry sent to the server for this result, one JSON object per URL: the URL and "1" or
     * "0" for available.
     */
    public HashMap<String, String> toHashMap() {
        HashMap<String, String> result = new HashMap<>();
        result.put("url", url);
        result.put("available", String.valueOf(available ? 1 : 0));
        return result;
    }
}
