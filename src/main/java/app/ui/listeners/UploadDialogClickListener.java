/*
 * Handles a dialog button press in the upload screen by navigating back and then reporting the
 * upload result.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.belberex.fih.common.views.UploadFragment;

public class UploadDialogClickListener implements DialogInterface.OnClickListener {
    public final UploadFragment fragment;

    public UploadDialogClickListener(UploadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Each listener is null-checked separately, so either action can happen without the other.
        if (UploadFragment.getNavigationListener(fragment) != null) {
            UploadFragment.getNavigationListener(fragment).onFragmentBack();
        }
        if (UploadFragment.getUploadListener(fragment) != null) {
            // The stored upload result is passed along with the flag true.
            UploadFragment.getUploadListener(fragment).uploadComplete(UploadFragment.getUploadResult(fragment), true);
        }
    }
}
