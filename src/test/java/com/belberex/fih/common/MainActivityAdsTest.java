/*
 * Covers MainActivity's ad setup and the purchase restore that turns ads off. Each test launches
 * through AppHarness, with or without ads. The After hook clears the BillingClient's owned
 * purchases, so a no-ads purchase added in one test does not carry into the next. Other tests
 * check the interstitial shown on leaving a saved editor, and check that RestoreAdsTask sets both
 * AppSettings.useAds and the stored ads setting from the SKUs it receives.
 */
package com.belberex.fih.common;

import android.app.Dialog;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.inapps.UserPurchase;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.consent.ShowConsentDialogListener;
import io.presage.Presage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAdsTest {

    @After
    public void forgetPurchases() {
        BillingClient.clearOwnedPurchases();
    }

    @Test
    public void adsAreSetUpAndTheConsentListenerGoesToMoPub() {
        MainActivity activity = AppHarness.launchWithAds();

        assertTrue(Presage.getInstance().isStarted());
        assertTrue(activity.presageInterstitial.isLoaded());
        assertTrue(MoPub.isSdkInitialized());
        // MoPub answers "missing ad unit" here, so the AdMob banner is asked next; none fills
        assertNotNull(activity.moPubBanner);
        assertNotNull(activity.adMobBanner);
        // No banner fills, so nothing is added to the ad panel even though the panel is visible.
        assertEquals(0, activity.panelAds.getChildCount());
        assertFalse(activity.personalizedAds); // consent unknown, its update fails

        // GDPR never applies here (MoPub cannot sync); once it does, the app hands its listener over
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        manager.forceGdprApplies();
        // The init listener is called by hand, as the SDK would call it on finishing, so its GDPR
        // branch runs now that GDPR is forced to apply.
        activity.createSdkInitListener().onInitializationFinished();
        Object dialogs = ReflectionHelpers.getField(manager, "mConsentDialogController");
        // The consent dialog controller's private external listener is read by reflection. Finding
        // the app's ShowConsentDialogListener there is what proves the hand-over.
        assertTrue(ReflectionHelpers.getField(dialogs, "mExtListener") instanceof ShowConsentDialogListener);
    }

    @Test
    public void leavingASavedEditorShowsAnInterstitialAndLoadsTheNext() {
        MainActivity activity = AppHarness.launchWithAds();

        // what EditorFragment does on leaving after a save
        MainInterface host = activity;
        host.doShowInterstitial();
        host.onFragmentBack();
        // Runs the looper so the interstitial dialog is shown and the next interstitial has loaded
        // before the checks.
        AppHarness.idle(500);

        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals("Ad", shadowOf(ad.getWindow().getDecorView()).innerText());
        assertTrue(activity.presageInterstitial.isLoaded()); // the next one is loaded
    }

    @Test
    public void restoreOnResumeRemovesTheAdsOfAnOwnedNoAdsPurchase() {
        BillingClient.addOwnedPurchase(new Purchase("com.belberex.fih.common.noads", "t2"));
        MainActivity activity = AppHarness.launch().get();
        // This is checked before waiting, because start-up read the ads setting before the restore
        // on resume had run.
        assertNotNull(activity.moPubInterstitial); // set up at start: the setting still said ads

        // The wait ends once the restore drops the interstitial. The checks after it expect every
        // ad object gone and both ad flags off.
        AppHarness.waitFor("restore on resume", () -> activity.moPubInterstitial == null);
        assertFalse(AppSettings.useAds);
        assertFalse(ScenariosManager.getAds(activity));
        assertEquals(View.GONE, activity.panelAds.getVisibility());
        assertNull(activity.moPubBanner);
        assertNull(activity.adMobBanner);
        activity.doShowInterstitial();
        // With ads off, doShowInterstitial shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void restoreAdsTaskLooksForTheNoAdsSku() {
        MainActivity activity = AppHarness.launch().get();
        // doInBackground is called directly on the test thread, so each call's effect on the flags
        // can be checked at once, with no looper run.
        MainActivity.RestoreAdsTask task = new MainActivity.RestoreAdsTask(activity);

        task.doInBackground(new UserPurchase("o1", "com.belberex.fih.common.coins", "{}"));
        assertFalse(task.noAdsPurchased);
        assertTrue(AppSettings.useAds);
        assertTrue(ScenariosManager.getAds(activity));

        task.doInBackground(new UserPurchase("o1", "com.belberex.fih.common.coins", "{}"),
                new UserPurchase("o2", "com.belberex.fih.common.noads", "{}"));
        assertTrue(task.noAdsPurchased);
        assertFalse(AppSettings.useAds);
        assertFalse(ScenariosManager.getAds(activity));

        // An empty purchase array counts as owning nothing, which turns ads back on. Neither flag
        // stays off once the no-ads SKU is no longer passed in.
        task.doInBackground(); // nothing owned any more: ads come back
        assertFalse(task.noAdsPurchased);
        assertTrue(AppSettings.useAds);
        assertTrue(ScenariosManager.getAds(activity));
    }
}
