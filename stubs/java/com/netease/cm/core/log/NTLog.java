/*
 * Stand-in for the log class of the host app's core library, which no registry serves.
 * It hands each line on to android.util.Log.
 */
package com.netease.cm.core.log;

import android.util.Log;

public class NTLog {
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
