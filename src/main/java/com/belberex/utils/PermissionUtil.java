package com.belberex.utils;

import android.app.Activity;

/**
 * Decides how a runtime permission request goes on: granted, ask for it (first time), ask again
 * after an earlier denial, or send the user to the settings once it can no longer be asked.
 */
public class PermissionUtil {

    /**
     * Name of the preferences file that holds one "first time asked" flag per permission.
     */
    public static final String PREFS = "permissions";

    public interface PermissionAskListener {
        void onPermissionAsk();
        void onPermissionPreviouslyDenied();
        void onPermissionDisabled();
        void onPermissionGranted();
    }

    /**
     * The order matters: the rationale check comes before the stored flag. Only a permission that
     * is neither granted nor to be explained reaches the flag. The first time, it is asked; every
     * later time it counts as disabled.
     */
    public static void checkPermission(Activity activity, String permission, PermissionAskListener listener) {
        if (AppUtils.checkIsPermissionGranted(activity, permission)) {
            listener.onPermissionGranted();
        } else if (AppUtils.shouldShowPermissionRequest(activity, permission)) {
            listener.onPermissionPreviouslyDenied();
        } else if (PreferenceUtil.isFirstTimeAskingPermission(activity, permission, PREFS)) {
            // Cleared before the listener runs, so later calls never take this branch again.
            PreferenceUtil.firstTimeAskingPermission(activity, permission, false, PREFS);
            listener.onPermissionAsk();
        } else {
            listener.onPermissionDisabled();
        }
    }
}
