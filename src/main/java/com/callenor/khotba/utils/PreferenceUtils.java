/*
 * Reads a string from the preferences file named after the package, giving null when the key is
 * not stored.
 */
package com.callenor.khotba.utils;

import android.content.Context;

public class PreferenceUtils {
    public static final String KEY_USER_TOKEN = "user_token";

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, null);
    }
}
