/*
 * Drives the More screen of an activity launched with ads on, against the BillingClient used in
 * these tests. One test checks that a refused no-ads purchase leaves every ad in place. Another
 * checks that restoring purchases shows a progress dialog and then an alert. Ads are turned off,
 * now and on the next launch, only when the owned purchase is the package's ".noads" item. A third
 * test follows the feedback button through FeedbackActivity to a mail chooser.
 */
package com.belberex.fih.common.views;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belberex.fih.common.AppHarness;
import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.FeedbackActivity;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.core.ScenariosManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    /**
     * BillingClient keeps owned purchases in static state. Clearing them after each test stops a
     * no-ads purchase from turning ads off in the next one.
     */
    @After
    public void forgetPurchases() {
        BillingClient.clearOwnedPurchases();
    }

    /** Launches with ads on (AppHarness.launchWithAds), opens More. */
    private static MainActivity openMore() {
        MainActivity activity = AppHarness.launchWithAds();
        activity.moreButton.performClick();
        AppHarness.idle(500);
        return activity;
    }

    private static String text(Dialog dialog) {
        // Reads all text inside the dialog's window through the Robolectric shadow, so no dialog
        // view ids are needed.
        return shadowOf(dialog.getWindow().getDecorView()).innerText();
    }

    @Test
    public void buyingNoAdsIsRefusedAndTheAdsStay() {
        MainActivity activity = openMore();
        AppHarness.view(activity, "btNoAds").performClick();
        AppHarness.idle(1000);

        // Ads stay on in the settings, in ScenariosManager's stored flag and on screen, and the
        // interstitial is still set up.
        assertTrue(AppSettings.useAds);
        assertTrue(ScenariosManager.getAds(activity));
        assertEquals(View.VISIBLE, AppHarness.view(activity, "boxNoAds").getVisibility());
        assertEquals(View.VISIBLE, activity.panelAds.getVisibility());
        assertNotNull(activity.moPubInterstitial);
        assertNull(ShadowDialog.getLatestDialog()); // a cancelled purchase shows no alert
    }

    @Test
    public void restoreShowsProgressThenRestoredAndRemovesAdsOnlyWithTheNoAdsPurchase() {
        MainActivity activity = openMore();
        AppHarness.view(activity, "btRestore").performClick();
        AppHarness.idle(500);

        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Restore shows exactly two dialogs in order: the progress dialog, already closed, then
        // the result alert, still showing.
        assertEquals(2, shown.size());
        assertTrue(text(shown.get(0)).contains("Restoring purchases"));
        assertFalse(shown.get(0).isShowing());
        assertTrue(shown.get(1).isShowing());
        assertTrue(text(shown.get(1)).contains("Your purchases have been restored."));
        // With no purchase owned, the same "restored" alert appears but ads stay on. So only the
        // purchase decides the outcome, not the alert.
        assertTrue(AppSettings.useAds);
        assertEquals(View.VISIBLE, AppHarness.view(activity, "boxNoAds").getVisibility());
        assertNotNull(activity.moPubBanner);

        // The purchase id is the app's package name plus ".noads", with the token "t1".
        BillingClient.addOwnedPurchase(new Purchase(activity.getPackageName() + ".noads", "t1"));
        shown.get(1).dismiss();
        AppHarness.idle(70000); // AdMob's banner fails here after ~65 s, which schedules a retry
        AppHarness.view(activity, "btRestore").performClick();
        AppHarness.idle(500);

        // This time the restore removes every ad object and hides both the no-ads box and the ad
        // panel.
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("Your purchases have been restored."));
        assertFalse(AppSettings.useAds);
        assertEquals(View.GONE, AppHarness.view(activity, "boxNoAds").getVisibility());
        assertEquals(View.GONE, activity.panelAds.getVisibility());
        assertNull(activity.moPubBanner);
        assertNull(activity.moPubInterstitial);
        assertNull(activity.adMobBanner);
        // Waiting past the scheduled banner retry proves that the retry does not bring the banner
        // back once ads are off.
        AppHarness.idle(160000); // past the banner retry after AdMob's failure
        assertNull(activity.moPubBanner);
        assertEquals(View.GONE, activity.panelAds.getVisibility());

        // the next start keeps the ads off: no ad SDK is set up
        ActivityController<MainActivity> next = AppHarness.launch();
        // A fresh launch reads the saved setting and leaves the interstitials unset.
        assertFalse(AppSettings.useAds);
        assertNull(next.get().presageInterstitial);
        assertNull(next.get().moPubInterstitial);
        assertEquals(View.GONE, AppHarness.view(next.get(), "boxNoAds").getVisibility());
    }

    @Test
    public void feedbackOpensTheMailComposerChooser() {
        MainActivity activity = openMore();
        AppHarness.view(activity, "btFeedback").performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());

        // FeedbackActivity is built from the intent that MainActivity started, so it receives the
        // same extras.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // The subject is the app title followed by "1.0".
        assertEquals("Photo Scenes 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // FeedbackActivity finishes right after starting the chooser.
        assertTrue(feedback.isFinishing());
    }
}
