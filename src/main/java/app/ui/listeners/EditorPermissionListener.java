/*
 * Handles storage permission outcomes before the editor writes images to disk. The ask and
 * previously-denied cases both re-request WRITE_EXTERNAL_STORAGE with code 259. When the
 * permission is disabled, an alert with a settings button is shown. Once granted, the held bitmaps
 * are passed to a disk-save task.
 */
package app.ui.listeners;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.helpers.SaveImageDiskTask;
import com.belberex.fih.common.views.EditorFragment;
import com.belberex.utils.AppUtils;
import com.belberex.utils.PermissionUtil;

public class EditorPermissionListener implements PermissionUtil.PermissionAskListener {
    public final EditorFragment.EditorSaveCallback saver;
    /**
     * The bitmaps are captured at construction and only used once the permission is granted.
     */
    public final Bitmap[] bitmaps;

    public EditorPermissionListener(EditorFragment.EditorSaveCallback saver, Bitmap[] bitmaps) {
        this.saver = saver;
        this.bitmaps = bitmaps;
    }

    @Override
    public void onPermissionAsk() {
        AppUtils.requestPermission(EditorFragment.getParentActivity(this.saver.fragment), Manifest.permission.WRITE_EXTERNAL_STORAGE, 259);
    }

    @Override
    public void onPermissionPreviouslyDenied() {
        AppUtils.requestPermission(EditorFragment.getParentActivity(this.saver.fragment), Manifest.permission.WRITE_EXTERNAL_STORAGE, 259);
    }

    @Override
    public void onPermissionDisabled() {
        EditorFragment editorFragment = this.saver.fragment;
        // Each label is resolved by resource name against the fragment's referenced context.
        String error = editorFragment.getResources().getString(AppUtils.getIDString("STR_ERROR", EditorFragment.getContextReference(this.saver.fragment).get()));
        String settingsMsg = editorFragment.getResources().getString(AppUtils.getIDString("STR_PRIVACYERROR_LIBRARY", EditorFragment.getContextReference(this.saver.fragment).get()));
        String settings = editorFragment.getResources().getString(AppUtils.getIDString("STR_SETTINGS", EditorFragment.getContextReference(this.saver.fragment).get()));
        // The settings button opens app settings, and the cancel button gets no listener.
        AppUtils.showAlertCustomButtons(EditorFragment.getContextReference(this.saver.fragment).get(), error, AppSettings.screenWidth, settingsMsg, settings, editorFragment.getResources().getString(AppUtils.getIDString("STR_CANCEL", EditorFragment.getContextReference(this.saver.fragment).get())), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // This reuses request code 259 so the return from settings lines up with the
                // earlier permission requests.
                AppUtils.openAppSettings(EditorFragment.getContextReference(EditorPermissionListener.this.saver.fragment).get(), EditorPermissionListener.this.saver.fragment, 259);
            }
        }, null);
    }

    @Override
    public void onPermissionGranted() {
        // The bitmap array is passed as the task's varargs parameters and runs on the parallel
        // thread pool rather than the default serial executor.
        new SaveImageDiskTask(EditorFragment.getParentActivity(this.saver.fragment), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmaps);
    }
}
