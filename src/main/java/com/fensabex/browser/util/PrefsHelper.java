/*
 * Reads string and boolean values by key from the app's default SharedPreferences, returning the
 * given default when the key is absent; the private constructor keeps the class from being
 * instantiated.
 */
package com.fensabex.browser.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's settings from the default shared preferences.
 */
public final class PrefsHelper {

    private PrefsHelper() {
    }

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
