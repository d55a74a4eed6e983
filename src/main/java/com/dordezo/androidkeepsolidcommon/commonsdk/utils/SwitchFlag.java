package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

/**
 * An on/off flag that may be set on one thread and read on another. Subclasses override enable
 * and disable to react to the change.
 */
public class SwitchFlag {
    private volatile boolean enabled;

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
