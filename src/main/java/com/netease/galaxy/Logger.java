package com.netease.galaxy;

import android.util.Log;

/**
 * SDK log lines, written under the "Netease Galaxy" tag only while an app has enabled them.
 */
class Logger {

    private static final String LOG_TAG = "Netease Galaxy";

    private static boolean sLogEnabled = false;

    static void setLogEnabled(boolean enable) {
        sLogEnabled = enable;
    }

    static void i(String msg) {
        if (sLogEnabled) {
            Log.i(LOG_TAG, String.valueOf(msg));
        }
    }

    static void e(String msg) {
        if (sLogEnabled) {
            Log.e(LOG_TAG, String.valueOf(msg));
        }
    }
}
