/*
 * A process-wide switch held in an eager singleton; the flag is volatile, so a change made on one
 * thread is seen by logging on any other.
 */
package com.tortebex.easylink.util;

public class DebugConfig {
    private static final DebugConfig INSTANCE = new DebugConfig();
    private volatile boolean enabled;

    private DebugConfig() {
    }

    public static DebugConfig getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
