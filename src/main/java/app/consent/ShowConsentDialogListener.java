/*
 * Reacts to consent dialog loading events from the MoPub privacy manager. A successful load shows
 * the dialog at once, and a failed load is only logged.
 */
package app.consent;

import androidx.annotation.NonNull;

import com.belberex.fih.common.MainActivity;
import com.belberex.utils.MyLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;

public class ShowConsentDialogListener implements ConsentDialogListener {
    public final PersonalInfoManager infoManager;

    /**
     * Only the info manager is kept; the activity argument is not stored.
     */
    public ShowConsentDialogListener(MainActivity activity, PersonalInfoManager infoManager) {
        this.infoManager = infoManager;
    }

    @Override
    public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode) {
        MyLog.d("Consent dialog failed to load.");
    }

    @Override
    public void onConsentDialogLoaded() {
        // Showing is triggered here so the dialog appears as soon as its content is ready, using
        // the same manager that loaded it.
        this.infoManager.showConsentDialog();
    }
}
