/*
 * Handles the outcomes of asking for external storage write permission before saving a creation.
 * The ask and previously-denied cases both request the permission again with request code 259.
 * When the permission is disabled, an alert offers to open the app settings with that same code.
 * Once granted, saving starts on a background thread pool.
 */
package app.ui.listeners;

import android.Manifest;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.views.CreationsFragment;
import com.belberex.utils.AppUtils;
import com.belberex.utils.PermissionUtil;

public class CreationsPermissionListener implements PermissionUtil.PermissionAskListener {
    /**
     * The wrapper supplies the fragment that each callback reads its activity, context and
     * resources from.
     */
    public final CreationsFragment.CreationsPermissions permissions;

    public CreationsPermissionListener(CreationsFragment.CreationsPermissions permissions) {
        this.permissions = permissions;
    }

    @Override
    public void onPermissionAsk() {
        AppUtils.requestPermission(CreationsFragment.getParentActivity(this.permissions.fragment), Manifest.permission.WRITE_EXTERNAL_STORAGE, 259);
    }

    @Override
    public void onPermissionPreviouslyDenied() {
        AppUtils.requestPermission(CreationsFragment.getParentActivity(this.permissions.fragment), Manifest.permission.WRITE_EXTERNAL_STORAGE, 259);
    }

    @Override
    public void onPermissionDisabled() {
        CreationsFragment creationsFragment = this.permissions.fragment;
        // Strings are looked up by resource name through AppUtils against the fragment's
        // referenced context, then read from the fragment's resources.
        String error = creationsFragment.getResources().getString(AppUtils.getIDString("STR_ERROR", CreationsFragment.getContextReference(creationsFragment).get()));
        String settingsMsg = creationsFragment.getResources().getString(AppUtils.getIDString("STR_PRIVACYERROR_LIBRARY", CreationsFragment.getContextReference(creationsFragment).get()));
        String settings = creationsFragment.getResources().getString(AppUtils.getIDString("STR_SETTINGS", CreationsFragment.getContextReference(creationsFragment).get()));
        // Only the settings button gets a listener, and the cancel button passes null.
        AppUtils.showAlertCustomButtons(CreationsFragment.getContextReference(creationsFragment).get(), error, AppSettings.screenWidth, settingsMsg, settings, creationsFragment.getResources().getString(AppUtils.getIDString("STR_CANCEL", CreationsFragment.getContextReference(this.permissions.fragment).get())), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The code 259 matches the permission requests, so the result can be handled on
                // return from settings.
                AppUtils.openAppSettings(CreationsFragment.getContextReference(CreationsPermissionListener.this.permissions.fragment).get(), CreationsPermissionListener.this.permissions.fragment, 259);
            }
        }, null);
    }

    @Override
    public void onPermissionGranted() {
        // THREAD_POOL_EXECUTOR lets this save run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new CreationsFragment.SaveCreationTask(CreationsFragment.getContextReference(this.permissions.fragment).get(), CreationsFragment.getCreationToSave(this.permissions.fragment), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
