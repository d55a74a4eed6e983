package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

/**
 * Makes map and JSON dumps readable in the log: one entry per line.
 */
public class LogFormatter {

    private LogFormatter() {
    }

    public static String format(String text) {
        if (text == null) {
            return "null";
        }
        return text.replace(", ", ",").replace(",", ",\n").replace("{", "{\n").replace("}", "\n}");
    }

    public static String formatParams(String params) {
        return format(params);
    }

    public static String formatHeaders(String headers) {
        return format(headers);
    }
}
