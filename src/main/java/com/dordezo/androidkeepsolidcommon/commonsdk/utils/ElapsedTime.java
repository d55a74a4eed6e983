package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

/**
 * A span of time given in seconds, read back in whole units.
 */
public class ElapsedTime {
    private static final long SECONDS_PER_YEAR = 365L * 24 * 60 * 60;

    private final long seconds;

    public ElapsedTime(long seconds) {
        this.seconds = seconds;
    }

    /**
     * Whole 365-day years in the span.
     */
    public long getYears() {
        return seconds / SECONDS_PER_YEAR;
    }
}
