/*
 * Each level method goes through log, which reads DebugConfig on every call, so switching debug
 * mode takes effect at once; every line uses the EasyLink tag.
 */
package com.tortebex.easylink.util;

import android.util.Log;

/**
 * Log helper, silent unless debug mode is on.
 */
public class LogUtils {
    public static void e(String msg) {
        log(Log.ERROR, msg);
    }

    public static void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void w(String msg) {
        log(Log.WARN, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, msg);
    }

    private static void log(int priority, String msg) {
        if (DebugConfig.getInstance().isEnabled()) {
            Log.println(priority, "EasyLink", msg);
        }
    }
}
