package com.tortebex.easylink.util;

import android.util.Log;

/**
 * Log helper: a error, b debug, c warn, d info; silent unless debug mode is on.
 */
public class c {
    public static void a(String msg) {
        log(Log.ERROR, msg);
    }

    public static void b(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void c(String msg) {
        log(Log.WARN, msg);
    }

    public static void d(String msg) {
        log(Log.INFO, msg);
    }

    private static void log(int priority, String msg) {
        if (DebugConfig.getInstance().isEnabled()) {
            Log.println(priority, "EasyLink", msg);
        }
    }
}
