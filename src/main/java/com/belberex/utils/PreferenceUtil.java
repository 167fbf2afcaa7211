/*
 * Stores and reads a per-permission boolean in a private SharedPreferences file named by prefs,
 * keyed by the permission string.
 */
package com.belberex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime, String prefs) {
        SharedPreferences sharedPreference = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but reads in this process see the new value at
        // once.
        sharedPreference.edit().putBoolean(permission, isFirstTime).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission, String prefs) {
        // A permission never stored reads as true, so it counts as a first ask until false is
        // written.
        return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getBoolean(permission, true);
    }
}
