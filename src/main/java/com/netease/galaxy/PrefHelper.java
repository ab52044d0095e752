/*
 * Thin static wrappers over Context.getSharedPreferences in private mode; each call looks the file
 * up again and reads or writes one long or string value.
 */
package com.netease.galaxy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the SDK's shared preferences. The calls without a file name use "galaxy_pref".
 */
class PrefHelper {

    static SharedPreferences getSharedPreferences(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    static long getLong(Context context, String prefName, String key, long defValue) {
        return getSharedPreferences(context, prefName).getLong(key, defValue);
    }

    static void putLong(Context context, String prefName, String key, long value) {
        // commit() finishes the write before returning, so a caller polling the value sees it at
        // once.
        getSharedPreferences(context, prefName).edit().putLong(key, value).commit();
    }

    static String getString(Context context, String prefName, String key, String defValue) {
        return getSharedPreferences(context, prefName).getString(key, defValue);
    }

    static String getString(Context context, String key, String defValue) {
        return getString(context, Constants.GALAXY_PREF_NAME, key, defValue);
    }

    static void putString(Context context, String key, String value) {
        getSharedPreferences(context, Constants.GALAXY_PREF_NAME).edit().putString(key, value).commit();
    }
}
