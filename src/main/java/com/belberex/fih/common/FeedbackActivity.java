package com.belberex.fih.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.belberex.utils.AppUtils;

/**
 * Hands the user's feedback to the device's mail composer, with the app's name and version as the
 * subject, then finishes.
 */
public class FeedbackActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String subject = getResources().getString(AppUtils.getIDString("app_name", this));
        try {
            // Flags 0 are enough, since only versionName is read.
            subject += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the subject keeps the app name alone
        }

        Intent mail = new Intent(Intent.ACTION_SEND);
        // This MIME type keeps the chooser to apps that handle mail.
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(mail, subject));
        // Finishes at once, so this activity never stays on screen behind the composer.
        finish();
    }
}
