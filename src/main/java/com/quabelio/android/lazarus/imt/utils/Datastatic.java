/*
 * Stores a single admin-enabled flag in the app's default shared preferences, read and written by
 * static helpers under the same key.
 */
package com.quabelio.android.lazarus.imt.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Datastatic {

    public static boolean getAdminEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "ADMIN_ENABLE", false);
    }

    public static void setAdminEnabled(Context context, boolean adminEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("ADMIN_ENABLE", adminEnabled);
        // apply writes to storage asynchronously, though later reads see the new value at once.
        editor.apply();
    }
}
