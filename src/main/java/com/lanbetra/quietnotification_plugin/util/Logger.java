package com.lanbetra.quietnotification_plugin.util;

import android.util.Log;

/**
 * Debug log that writes only while the debug flag is on.
 */
public class Logger {
    /**
     * Off by default, so d and w write nothing until setDEG(true).
     */
    private static boolean sDEG = false;

    public static void setDEG(boolean deg) {
        sDEG = deg;
    }

    public static boolean isDEG() {
        return sDEG;
    }

    public static void d(String tag, String msg) {
        if (sDEG) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sDEG) {
            Log.w(tag, msg);
        }
    }
}
