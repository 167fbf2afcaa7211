/*
 * Runs the app's main screen: it measures the display into shared AppSettings values, builds three
 * tab fragments plus a stack of overlay fragments, and drives banner and interstitial ads from
 * several networks alongside in-app purchase checks. onCreate fills the settings and schedules
 * system-UI hiding, layoutRunnable and initAds on the handler, in that order of delay.
 * layoutRunnable wires the bottom bar and hides the splash. Banner loading alternates between
 * moPubLoader and adMobLoader, and each banner that loads shrinks AppSettings.contentHeight and
 * calls applyLayoutSizes so containers and fragments resize. Purchase results reach
 * onInAppsResponse, whose RestoreAdsTask either restarts ads or calls removeAds, while navigation
 * pushes fragments onto fragmentStack for back presses, permission results and reloads to walk.
 */
package com.belberex.fih.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.consent.ShowConsentDialogListener;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.common.collect.Iterables;
import com.belberex.fih.common.core.DataBaseHelper;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.core.WSManager;
import com.belberex.fih.common.model.Scenario;
import com.belberex.fih.common.model.ScenarioBrowse;
import com.belberex.fih.common.views.CreateOwnFragment;
import com.belberex.fih.common.views.CreationsFragment;
import com.belberex.fih.common.views.EditorFragment;
import com.belberex.fih.common.views.FilterFragment;
import com.belberex.fih.common.views.MoreFragment;
import com.belberex.fih.common.views.MyEditorFragment;
import com.belberex.fih.common.views.ScenariosFragment;
import com.belberex.fih.common.views.UploadFragment;
import com.belberex.inapps.InAppsAmazon;
import com.belberex.inapps.InAppsAndroid;
import com.belberex.inapps.InAppsClientInterface;
import com.belberex.inapps.InAppsInterface;
import com.belberex.inapps.InAppsOperation;
import com.belberex.inapps.UserPurchase;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyLog;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import io.presage.Presage;
import io.presage.interstitial.PresageInterstitial;
import io.presage.interstitial.PresageInterstitialCallback;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Serves both as the MainInterface that fragments call for navigation, reloads and ads, and as the
 * InAppsClientInterface that receives billing results; most fields are public and are read by the
 * nested listeners and by RestoreAdsTask.
 */
@SuppressWarnings("ConstantConditions")
public class MainActivity extends FragmentActivity implements MainInterface, InAppsClientInterface {
    //Control views
    public Handler handler = new Handler();
    /**
     * Set in onCreate from getSupportFragmentManager; every fragment transaction in this class
     * goes through it.
     */
    public FragmentManager fragmentManager;
    /**
     * Created in onCreate, shared with the ScenariosManager singleton, and closed in onDestroy.
     */
    public DataBaseHelper dbHelper;
    /**
     * Google Play or Amazon billing backend, picked in onCreate from
     * AppSettings.useAmazonServices; onDestroy sets it to null, and the delayed query posted by
     * onResume checks for that.
     */
    public InAppsInterface billingInterface;

    /**
     * Overlay fragments pushed by the go methods and doUpload, newest last. onFragmentBack pops
     * the last entry, back presses and permission results go to the last entry, and resize and
     * reload calls reach every entry; the three tab fragments are never put in this list.
     */
    public ArrayList<Fragment> fragmentStack = new ArrayList<>();

    //Content views
    public View splashView;
    /**
     * Assigned in layoutRunnable rather than onCreate, so applyLayoutSizes, which dereferences it,
     * needs that runnable to have run first.
     */
    public FrameLayout panelContent;
    /**
     * Holds whichever banner loaded last; its children are replaced on each load and removeAds
     * hides it.
     */
    public FrameLayout panelAds;
    /**
     * Holds the three tab fragments; sized to the content height minus the bottom bar, here and
     * again in applyLayoutSizes.
     */
    public FrameLayout mainFragmentsLayout;
    /**
     * Container id for the overlays pushed by goMyCreations, goEditScenario and goCreateScenario;
     * looked up in layoutRunnable, so it is zero until that runnable runs.
     */
    public int otherFragmentsId;
    public FrameLayout otherFragments;
    /**
     * Container id used only by goFilter; resized by applyLayoutSizes like the other containers.
     */
    public int fullFragmentsId;
    public FrameLayout fullFragments;
    /**
     * Container id used only by doUpload; unlike the other overlay containers, its view is never
     * resized in this class.
     */
    public int fullScreenFragmentsId;

    //Bottom bar
    public int selectedTab = 16;
    /**
     * Bottom-bar buttons tagged 16, 17 and 19 in layoutRunnable; showTab clears all three before
     * selecting the one that matches the tab.
     */
    public ImageButton allScenariosButton;
    public ImageButton myCreationsButton;
    public ImageButton moreButton;

    //Main data views
    public Fragment scenariosFragment;
    /**
     * Tab fragments are created once in onCreate, added in one transaction and then toggled with
     * hide and show instead of being replaced, so each keeps its state across tab switches.
     */
    public Fragment createOwnFragment;
    public Fragment moreFragment;

    //Others
    public boolean personalizedAds = false;

    //Presage
    public PresageInterstitial presageInterstitial;

    //MoPub
    public MoPubView moPubBanner;
    /**
     * Created in initAds; removeAds and onDestroy destroy it and leave the field null, which the
     * dismiss listener and the SDK init callback check before loading.
     */
    public MoPubInterstitial moPubInterstitial;

    //AdMob
    public AdView adMobBanner;
    /**
     * Created in initAds; reloaded after each close by adMobInterstitialListener and whenever
     * doShowInterstitial finds it not loaded.
     */
    public InterstitialAd adMobInterstitial;

    /**
     * Posted 400 ms after onCreate, after the size values in AppSettings are set; it sizes the
     * bars and containers, attaches the tab click handlers and records the overlay container ids,
     * then removes the splash no sooner than 1500 ms after this run began.
     */
    public Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            FrameLayout panelMain = findViewById(AppUtils.getID("panelMain", MainActivity.this));
            panelContent = findViewById(AppUtils.getID("panelContent", MainActivity.this));
            panelAds = findViewById(AppUtils.getID("panelAds", MainActivity.this));

            // Usable height is the screen minus the navigation and status bars, e.g. 2400 - 130 -
            // 70 = 2200 px; banner callbacks and removeAds rewrite this value later.
            AppSettings.contentHeight = AppSettings.screenHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight;

            //Bottom bar
            FrameLayout panelBottom = findViewById(AppUtils.getID("bottomBar", MainActivity.this));
            // The bottom bar gets the bar height computed in onCreate, and panelMain gets the
            // content height and is shifted down by the status bar height so it starts below that
            // bar.
            AppUtils.setLayoutParams(panelBottom.getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);
            AppUtils.setLayoutParams(panelMain.getLayoutParams(), -1, AppSettings.contentHeight, -1, -1, -1, -1);
            panelMain.setY(AppSettings.statusBarHeight);

            TextView labelDashboard = findViewById(AppUtils.getID("btAllScenariosTxt", MainActivity.this));
            // Label text size scales with screen width through appScale, so on a 1080-px-wide
            // screen 26 * 0.703 gives about 18.3.
            AppUtils.setTextProperties(labelDashboard, AppSettings.fontLight, AppSettings.appScale * 26);

            TextView labelMy = findViewById(AppUtils.getID("btMyCreationsTxt", MainActivity.this));
            AppUtils.setTextProperties(labelMy, AppSettings.fontLight, AppSettings.appScale * 26);

            TextView labelMore = findViewById(AppUtils.getID("btMoreTxt", MainActivity.this));
            AppUtils.setTextProperties(labelMore, AppSettings.fontLight, AppSettings.appScale * 26);

            // Buttons are squares at 70% of the bar height; a 1080-px screen gives a bar of 125 px
            // and buttons of 87 px.
            int clickSize = (int) (AppSettings.barsHeight * 0.7);

            allScenariosButton = findViewById(AppUtils.getID("btAllScenarios", MainActivity.this));
            // The tag is the tab number that tabClickListener reads back and compares to
            // selectedTab, so it must match the cases in showTab.
            allScenariosButton.setTag(16);
            allScenariosButton.setOnClickListener(tabClickListener);
            // Matches the starting selectedTab and the only tab fragment that onCreate leaves
            // visible.
            allScenariosButton.setSelected(true);
            AppUtils.setLayoutParams(allScenariosButton.getLayoutParams(), clickSize, clickSize, -1, -1, -1, -1);

            myCreationsButton = findViewById(AppUtils.getID("btMyCreations", MainActivity.this));
            myCreationsButton.setTag(17);
            myCreationsButton.setOnClickListener(tabClickListener);
            AppUtils.setLayoutParams(myCreationsButton.getLayoutParams(), clickSize, clickSize, -1, -1, -1, -1);

            moreButton = findViewById(AppUtils.getID("btMore", MainActivity.this));
            moreButton.setTag(19);
            moreButton.setOnClickListener(tabClickListener);
            AppUtils.setLayoutParams(moreButton.getLayoutParams(), clickSize, clickSize, -1, -1, -1, -1);

            // The larger click areas carry the same tags and listener as the buttons, so a tap on
            // either switches the same tab.
            View clickArea = findViewById(AppUtils.getID("areaAllScenarios", MainActivity.this));
            clickArea.setTag(16);
            clickArea.setOnClickListener(tabClickListener);

            clickArea = findViewById(AppUtils.getID("areaCreations", MainActivity.this));
            clickArea.setTag(17);
            clickArea.setOnClickListener(tabClickListener);

            clickArea = findViewById(AppUtils.getID("areaMore", MainActivity.this));
            clickArea.setTag(19);
            clickArea.setOnClickListener(tabClickListener);

            // These ids are read here, not in onCreate; goMyCreations, goEditScenario,
            // goCreateScenario, goFilter and doUpload use them, so calling those before this point
            // targets id zero.
            otherFragmentsId = AppUtils.getID("otherFragments", MainActivity.this);
            otherFragments = findViewById(otherFragmentsId);
            AppUtils.setLayoutParams(otherFragments.getLayoutParams(), -1, AppSettings.contentHeight, -1, -1, -1, -1);

            fullFragmentsId = AppUtils.getID("fullFragments", MainActivity.this);
            fullFragments = findViewById(fullFragmentsId);
            AppUtils.setLayoutParams(fullFragments.getLayoutParams(), -1, AppSettings.contentHeight, -1, -1, -1, -1);

            fullScreenFragmentsId = AppUtils.getID("fullScreenFragments", MainActivity.this);

            // If the activity closed during the 400 ms delay, the run stops here and the splash is
            // left as it is.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // Keeps the splash up for 1500 ms counted from the start of this run: work that took
            // 200 ms posts the hide 1300 ms later, while work of 1500 ms or more hides it at once.
            long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime < 1500) {
                handler.postDelayed(() -> {
                    splashView.setVisibility(View.GONE);
                    AppUtils.showSystemUI(MainActivity.this);
                }, (1500 - elapsedTime));
            } else {
                splashView.setVisibility(View.GONE);
                AppUtils.showSystemUI(MainActivity.this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layouts, view ids and strings throughout this class are resolved by name through
        // AppUtils.
        setContentView(AppUtils.getIDLayout("activity_main", this));

        //INIT LOG
        MyLog.logName = getResources().getString(AppUtils.getIDString("app_name", this));
        // The log level is fixed at ERROR here, and the stack trace in the version lookup below
        // prints only at that level.
        MyLog.LEVEL = Log.ERROR;

        //INIT FONTS
        AppSettings.fontBold = Typeface.createFromAsset(getAssets(), "Helvetica Neu Bold.ttf");
        AppSettings.fontLight = Typeface.createFromAsset(getAssets(), "HelveticaNeue Light.ttf");
        AppSettings.fontSF = Typeface.createFromAsset(getAssets(), "SF-UI-Display-Black.ttf");

        //INIT SCREEN METRICS
        Point size = AppUtils.getScreenSize(this);

        AppSettings.screenWidth = size.x;
        AppSettings.screenHeight = size.y;
        // The layout is designed for a 1536-px width; every scaled size multiplies by screenWidth
        // / 1536, so a 1080-px-wide screen gives appScale of about 0.703.
        AppSettings.appScale = AppSettings.screenWidth / 1536.0f;
        AppSettings.density = this.getResources().getDisplayMetrics().density;
        // Any screen of 5.9 inches diagonal or more counts as a tablet.
        AppSettings.isTablet = (AppUtils.getScreenInches(this) >= 5.9f);
        MyLog.d("SCREEN SIZE: " + AppUtils.getScreenInches(this));

        AppSettings.isKindle = AppUtils.isFireDevice();

        AppSettings.statusBarHeight = AppUtils.getStatusBarHeight(this);
        // Status and navigation bar heights are subtracted from the screen height everywhere
        // contentHeight is computed in this class.
        AppSettings.navigationHeight = AppUtils.getNavigationBarHeight(this, this.getResources().getDisplayMetrics().density);

        //BAR HEIGHT
        AppSettings.barsHeight = ((int) (179 * AppSettings.appScale));

        //INIT DATABASE
        dbHelper = new DataBaseHelper(this);
        // The ScenariosManager singleton uses this same helper; onDestroy closes it.
        ScenariosManager.sharedInstance(this).setDbHelper(dbHelper);

        //CHECK FOR REMOVE ADS
        AppSettings.useAds = ScenariosManager.getAds(this);

        //INIT WSManager
        try {
            // WSManager.S gets a SHA-1 digest produced through AppUtils; if the algorithm is
            // unavailable the field is left empty so onCreate can go on.
            WSManager.S = AppUtils.SHA1(AppUtils.xorDecrypt("", ""));
        } catch (NoSuchAlgorithmException e1) {
            WSManager.S = "";
        }

        //INIT VERSION
        PackageManager packManager = getPackageManager();

        String packName = getPackageName();

        // APP_VERSION is the installed versionName, or empty when the package lookup fails.
        try {
            PackageInfo packInfo = packManager.getPackageInfo(packName, 0);
            WSManager.APP_VERSION = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            WSManager.APP_VERSION = "";
            if (MyLog.LEVEL == Log.ERROR)
                e.printStackTrace();
        }

        // The billing backend is fixed for the life of the activity; onResume and
        // getInAppInterface both use this one instance.
        if (!AppSettings.useAmazonServices) {
            billingInterface = new InAppsAndroid(this);
        } else {
            billingInterface = new InAppsAmazon(this);
        }

        // Each static label map is cleared before filling, so only the entries below remain, with
        // strings from the current resources.
        AppSettings.catsLabels.clear();

        // Category keys are not contiguous, and 99 holds the favorites label next to the regular
        // categories.
        AppSettings.catsLabels.put(5, getResources().getString(AppUtils.getIDString("STR_ADVERTISING", this)));
        AppSettings.catsLabels.put(8, getResources().getString(AppUtils.getIDString("STR_ART", this)));
        AppSettings.catsLabels.put(13, getResources().getString(AppUtils.getIDString("STR_BOOKS_MAGAZINES", this)));
        AppSettings.catsLabels.put(14, getResources().getString(AppUtils.getIDString("STR_COSTUMES", this)));
        AppSettings.catsLabels.put(1, getResources().getString(AppUtils.getIDString("STR_FILMS_TV", this)));
        AppSettings.catsLabels.put(10, getResources().getString(AppUtils.getIDString("STR_MISC", this)));
        AppSettings.catsLabels.put(11, getResources().getString(AppUtils.getIDString("STR_KIDS", this)));
        AppSettings.catsLabels.put(2, getResources().getString(AppUtils.getIDString("STR_MUSIC", this)));
        AppSettings.catsLabels.put(6, getResources().getString(AppUtils.getIDString("STR_PEOPLE_CELEBRITIES", this)));
        AppSettings.catsLabels.put(4, getResources().getString(AppUtils.getIDString("STR_SPORTS", this)));
        AppSettings.catsLabels.put(99, getResources().getString(AppUtils.getIDString("STR_FAVORITES", this)));

        AppSettings.holesLabels.clear();

        // Hole, skin and gender labels follow the same clear-then-fill pattern with small integer
        // keys starting at 1.
        AppSettings.holesLabels.put(1, getResources().getString(AppUtils.getIDString("STR_ONE", this)));
        AppSettings.holesLabels.put(2, getResources().getString(AppUtils.getIDString("STR_TWO", this)));
        AppSettings.holesLabels.put(3, getResources().getString(AppUtils.getIDString("STR_THREE_MORE", this)));

        AppSettings.skinLabels.clear();

        AppSettings.skinLabels.put(1, getResources().getString(AppUtils.getIDString("STR_LIGHT", this)));
        AppSettings.skinLabels.put(2, getResources().getString(AppUtils.getIDString("STR_DARK", this)));

        AppSettings.genderLabels.clear();

        AppSettings.genderLabels.put(1, getResources().getString(AppUtils.getIDString("STR_GENDER_MAN", this)));
        AppSettings.genderLabels.put(2, getResources().getString(AppUtils.getIDString("STR_GENDER_WOMEN", this)));
        AppSettings.genderLabels.put(3, getResources().getString(AppUtils.getIDString("STR_GENDER_KIDS", this)));

        //LAYOUTS

        splashView = findViewById(AppUtils.getID("panelSplash", this));
        // The splash image is a square at 70% of the screen width, e.g. 756 px on a 1080-px-wide
        // screen.
        int splashSize = (int) (AppSettings.screenWidth * 0.7);
        View splashImg = findViewById(AppUtils.getID("imageSplash", this));
        AppUtils.setLayoutParams(splashImg.getLayoutParams(), splashSize, splashSize, -1, -1, -1, -1);

        //Main fragments
        int mainFragmentsId = AppUtils.getID("mainFragments", this);
        mainFragmentsLayout = findViewById(mainFragmentsId);
        // The tab area leaves out the bottom bar; applyLayoutSizes repeats this calculation after
        // each banner change.
        AppUtils.setLayoutParams(mainFragmentsLayout.getLayoutParams(), -1, AppSettings.contentHeight - AppSettings.barsHeight, -1, -1, -1, -1);

        scenariosFragment = ScenariosFragment.newInstance();
        createOwnFragment = CreateOwnFragment.newInstance();
        moreFragment = MoreFragment.newInstance();

        fragmentManager = getSupportFragmentManager();

        // All three tabs go into one transaction and two are hidden, so only the scenarios list
        // shows; commitAllowingStateLoss lets it commit even after state has been saved.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(mainFragmentsId, scenariosFragment, "SCENARIOS_LIST");
        ft.add(mainFragmentsId, createOwnFragment, "CREATE_YOUR_OWN");
        ft.add(mainFragmentsId, moreFragment, "MORE");
        ft.hide(createOwnFragment);
        ft.hide(moreFragment);
        ft.commitAllowingStateLoss();

        // Startup is staggered on the handler: system UI hides after 10 ms, layoutRunnable runs at
        // 400 ms and ads start at 1000 ms, after the views they resize exist.
        handler.postDelayed(this::initAds, 1000);
        handler.postDelayed(() -> AppUtils.hideSystemUI(MainActivity.this), 10);
        handler.postDelayed(layoutRunnable, 400);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases what onCreate and initAds created; banner and interstitial fields are nulled so
        // later callbacks that check them find them gone.
        if (dbHelper != null) {
            dbHelper.close();
        }

        if (moPubBanner != null) {
            moPubBanner.destroy();
            moPubBanner = null;
        }

        if (moPubInterstitial != null) {
            moPubInterstitial.destroy();
            moPubInterstitial = null;
        }

        if (adMobBanner != null) {
            adMobBanner.destroy();
            adMobBanner = null;
        }

        if (billingInterface != null) {
            billingInterface.destroy();
        }
        // Nulled outside the check so the delayed purchase query posted by onResume skips it.
        billingInterface = null;

        MoPub.onDestroy(this);
    }

    //Load other SDKs on mopub SDK init complete
    public final SdkInitializationListener createSdkInitListener() {
        // Runs when MoPub initialization finishes and does nothing if ads were turned off in
        // between. It shows MoPub's consent dialog when the SDK asks for one, starts the first
        // MoPub interstitial load, and a second later starts the banner chain with moPubLoader.
        return () -> {
            if (AppSettings.useAds) {
                PersonalInfoManager manager = MoPub.getPersonalInformationManager();

                if (manager != null) {
                    if (manager.shouldShowConsentDialog()) {
                        manager.loadConsentDialog(new ShowConsentDialogListener(MainActivity.this, manager));
                    }
                }

                if (moPubInterstitial != null) {
                    moPubInterstitial.load();
                }

                handler.postDelayed(moPubLoader, 1000);
            }
        };
    }

    /**
     * First step of the banner chain: it builds a fresh MoPub banner and hands over to adMobLoader
     * when that banner fails, while adMobLoader posts this runnable again 150 s after its own
     * failure, so the two keep alternating while the activity is alive.
     */
    @SuppressWarnings("WeakerAccess")
    public Runnable moPubLoader =
            new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        if (moPubBanner != null) {
                            // Any earlier banner is destroyed first so repeated runs do not leave
                            // several banner views loading.
                            moPubBanner.destroy();
                            moPubBanner = null;
                        }

                        moPubBanner = new MoPubView(MainActivity.this);

                        moPubBanner.setAdUnitId("");
                        moPubBanner.setBannerAdListener(new MoPubView.BannerAdListener() {
                            @Override
                            public void onBannerLoaded(MoPubView banner) {
                                // A null field means removeAds or onDestroy ran during the load;
                                // the panel is then emptied and the AdMob loader is posted instead
                                // of showing this banner.
                                if (moPubBanner == null) {
                                    panelAds.removeAllViews();
                                    handler.post(adMobLoader);
                                } else {
                                    panelAds.removeAllViews();
                                    panelAds.addView(moPubBanner);
                                    panelAds.setVisibility(View.VISIBLE);

                                    // The reported ad height is multiplied by density before it is
                                    // taken off the content height, so 50 at density 3 removes 150
                                    // px, e.g. 2200 becomes 2050.
                                    AppSettings.contentHeight = AppSettings.screenHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight - (int) (banner.getAdHeight() * AppSettings.density);
                                    AppUtils.setLayoutParams(panelAds.getLayoutParams(), -1, banner.getAdHeight() * AppSettings.density, -1, -1, -1, -1);
                                    AppUtils.setLayoutParams(moPubBanner.getLayoutParams(), -1, banner.getAdHeight() * AppSettings.density, -1, -1, -1, -1);

                                    // Pushes the new contentHeight to every container and
                                    // fragment.
                                    applyLayoutSizes();
                                }
                            }

                            @Override
                            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                                MyLog.d("Mopub", errorCode.toString());
                                // On failure the panel is emptied and the AdMob banner is tried
                                // next.
                                panelAds.removeAllViews();
                                handler.post(adMobLoader);
                            }

                            @Override
                            public void onBannerClicked(MoPubView banner) {

                            }

                            @Override
                            public void onBannerExpanded(MoPubView banner) {

                            }

                            @Override
                            public void onBannerCollapsed(MoPubView banner) {

                            }
                        });

                        moPubBanner.loadAd();
                    }
                }
            };

    @SuppressWarnings("WeakerAccess")
    public Runnable adMobLoader =
            new Runnable() {
                @Override
                public void run() {
                    // Fallback banner: a new smart banner each run, whose request carries the
                    // consent extra when personalized ads are not allowed.
                    if (!isFinishing()) {
                        adMobBanner = new AdView(MainActivity.this);

                        adMobBanner.setAdSize(AdSize.SMART_BANNER);
                        adMobBanner.setAdUnitId("");

                        Bundle extras = new Bundle();

                        // The extra is added only while personalizedAds is false; the same rule is
                        // repeated in initAds, adMobInterstitialListener and doShowInterstitial.
                        if (!personalizedAds) {
                            extras.putString("", "1");
                        }

                        AdRequest request = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .addTestDevice("")
                                .build();

                        adMobBanner.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int error) {
                                // A failed AdMob load waits 150 s and then goes back to the MoPub
                                // loader instead of retrying AdMob.
                                handler.postDelayed(moPubLoader, 150000);
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();

                                panelAds.removeAllViews();
                                panelAds.addView(adMobBanner);
                                panelAds.setVisibility(View.VISIBLE);

                                // Smart banner height depends on the device, so it is read in
                                // pixels from AdSize and subtracted from the content height as it
                                // is.
                                int height = AdSize.SMART_BANNER.getHeightInPixels(MainActivity.this);

                                AppSettings.contentHeight = AppSettings.screenHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight - height;
                                AppUtils.setLayoutParams(panelAds.getLayoutParams(), -1, height, -1, -1, -1, -1);

                                applyLayoutSizes();
                            }
                        });

                        adMobBanner.loadAd(request);
                    }
                }
            };

    /**
     * Starts Presage, MoPub and AdMob when ads are enabled; it runs 1 s after onCreate and again
     * from RestoreAdsTask whenever no ad-removal purchase is found, and each call creates new
     * interstitial objects and starts MoPub initialization again.
     */
    public final void initAds() {
        if (AppSettings.useAds) {
            //Init Presage
            Presage.getInstance().start("", this);
            presageInterstitial = new PresageInterstitial(this);
            presageInterstitial.setInterstitialCallback(presageCallback);
            // The Presage interstitial loads at once, and presageCallback reloads it after a
            // failed load or a close.
            presageInterstitial.load();

            //Init mopub
            MoPub.onCreate(this);

            SdkConfiguration.Builder builder = new SdkConfiguration.Builder("");

            builder.withLogLevel(MoPubLog.LogLevel.INFO);

            // Banner loading waits for this initialization callback rather than starting here.
            MoPub.initializeSdk(this, builder.build(), createSdkInitListener());

            moPubInterstitial = new MoPubInterstitial(this, "");
            moPubInterstitial.setInterstitialAdListener(moPubInterstitialListener);

            //Init AdMob
            ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
            consentInformation.addTestDevice("");
            // Starts from the stored consent status; the asynchronous update below may change it
            // later, but the interstitial request built further down reads the current value.
            personalizedAds = (consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED);

            // Consent is refreshed only for users in, or possibly in, the EEA; an update to
            // PERSONALIZED turns personalized ads on, any other status leaves the flag unchanged,
            // and a failed update turns it off.
            if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                consentInformation.requestConsentInfoUpdate(new String[]{""}, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        if (consentStatus == ConsentStatus.PERSONALIZED) {
                            personalizedAds = true;
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        personalizedAds = false;
                    }
                });
            }

            MobileAds.initialize(MainActivity.this, "");

            adMobInterstitial = new InterstitialAd(MainActivity.this);
            adMobInterstitial.setAdUnitId("");

            Bundle extras = new Bundle();

            if (!personalizedAds) {
                extras.putString("", "1");
            }

            AdRequest request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .addTestDevice("")
                    .build();

            adMobInterstitial.loadAd(request);
            adMobInterstitial.setAdListener(adMobInterstitialListener);
        }
    }

    /**
     * Only onAdClosed acts: it builds a fresh request with the current consent flag and loads the
     * next interstitial, so one can be ready for the next doShowInterstitial.
     */
    public AdListener adMobInterstitialListener = new AdListener() {
        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdClosed() {
            Bundle extras = new Bundle();

            if (!personalizedAds) {
                extras.putString("", "1");
            }

            AdRequest request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .addTestDevice("")
                    .build();

            adMobInterstitial.loadAd(request);
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdClicked() {
        }
    };

    /**
     * After a MoPub interstitial is dismissed, the next one loads unless the activity is finishing
     * or the ad object has been destroyed.
     */
    public MoPubInterstitial.InterstitialAdListener moPubInterstitialListener = new MoPubInterstitial.InterstitialAdListener() {

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            if (!isFinishing()) {
                if (moPubInterstitial != null) {
                    moPubInterstitial.load();
                }
            }
        }
    };

    /**
     * Presage reloads after a failed load and after a close, so an interstitial stays on order
     * without doShowInterstitial's help.
     */
    public PresageInterstitialCallback presageCallback = new PresageInterstitialCallback() {
        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onAdNotLoaded() {
            presageInterstitial.load();
        }

        @Override
        public void onAdDisplayed() {

        }

        @Override
        public void onAdClosed() {
            presageInterstitial.load();
        }

        @Override
        public void onAdError(int errorCode) {
            String errorMessage = String.format("error with code %d", errorCode);
        }

        @Override
        public void onAdAvailable() {
        }

        @Override
        public void onAdNotAvailable() {
        }
    };

    @Override
    public void onPause() {
        // MoPub lifecycle calls follow the activity's own in onPause, onResume, onStop and
        // onDestroy.
        super.onPause();

        MoPub.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        MoPub.onResume(this);
        AppUtils.showSystemUI(this);

        // Purchases are queried on each resume, with results arriving in onInAppsResponse; if
        // billing setup has not finished, one retry is posted 4 s later and skipped if the
        // activity was destroyed by then.
        if (billingInterface.isSetupSuccessful()) {
            billingInterface.doQueryPurchases(MainActivity.this);
        } else {
            handler.postDelayed(() -> {
                if (billingInterface != null) {
                    billingInterface.doQueryPurchases(MainActivity.this);
                }
            }, 4000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    /**
     * Reapplies AppSettings.contentHeight to all four containers and asks every fragment to
     * resize, so callers set contentHeight first. Tab fragments are cast to FragmentInterface
     * directly, while stack entries are checked with instanceof.
     */
    public final void applyLayoutSizes() {
        AppUtils.setLayoutParams(panelContent.getLayoutParams(), -1, AppSettings.contentHeight, -1, -1, -1, -1);
        // A content height of 2050 with a 125-px bar gives a tab area of 1925 px.
        AppUtils.setLayoutParams(mainFragmentsLayout.getLayoutParams(), -1, AppSettings.contentHeight - AppSettings.barsHeight, -1, -1, -1, -1);
        AppUtils.setLayoutParams(otherFragments.getLayoutParams(), -1, AppSettings.contentHeight, -1, -1, -1, -1);
        AppUtils.setLayoutParams(fullFragments.getLayoutParams(), -1, AppSettings.contentHeight, -1, -1, -1, -1);

        if (scenariosFragment != null) {
            ((FragmentInterface) scenariosFragment).updateUISize();
        }

        if (createOwnFragment != null) {
            ((FragmentInterface) createOwnFragment).updateUISize();
        }

        if (moreFragment != null) {
            ((FragmentInterface) moreFragment).updateUISize();
        }

        for (Fragment f : fragmentStack) {
            if (f instanceof FragmentInterface) {
                ((FragmentInterface) f).updateUISize();
            }
        }
    }

    /**
     * Hides all three tabs and clears all three buttons, then shows and selects only the matching
     * one, so an unknown tab number leaves every tab hidden. It does not change selectedTab;
     * callers set it.
     */
    public final void showTab(int tab) {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.hide(createOwnFragment);
        ft.hide(scenariosFragment);
        ft.hide(moreFragment);

        allScenariosButton.setSelected(false);
        myCreationsButton.setSelected(false);
        moreButton.setSelected(false);

        switch (tab) {
            case 17:
                ft.show(createOwnFragment);
                myCreationsButton.setSelected(true);
                break;
            case 16:
                allScenariosButton.setSelected(true);
                ft.show(scenariosFragment);
                break;
            case 19:
                ft.show(moreFragment);
                moreButton.setSelected(true);
                break;
        }
        // The commit is skipped once the activity is finishing.
        if (!isFinishing()) {
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Switches tabs when the tapped tag differs from selectedTab; tapping tab 17 while it is
     * already selected reloads that fragment's purchase status instead, and repeat taps on 16 or
     * 19 do nothing.
     */
    public View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tab = (Integer) v.getTag();

            if (tab != selectedTab) {
                switch (tab) {
                    case 17:
                        showTab(17);
                        break;
                    case 16:
                        showTab(16);
                        break;
                    case 19:
                        showTab(19);
                        break;
                }
                selectedTab = tab;
            } else {
                switch (tab) {
                    case 17:
                        ((FragmentInterface) createOwnFragment).reloadPurchaseStatus();
                        break;
                }
            }
        }
    };

    @Override
    public void onUpdateFilter(ScenarioBrowse browseData) {
        // Forwards new browse filters to the scenarios tab, if it exists.
        if (scenariosFragment != null) {
            ((ScenariosFragment) scenariosFragment).updateFilters(browseData);
        }
    }

    @Override
    public void onFragmentBack() {
        // Removes the newest stack fragment from both fragmentStack and the fragment manager with
        // a fade; with an empty stack getLast throws, the exception is swallowed and nothing
        // changes.
        Fragment fDelete = null;

        try {
            fDelete = Iterables.getLast(fragmentStack);
        } catch (NoSuchElementException e) {
        }

        if (fDelete != null) {
            fragmentStack.remove(fDelete);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
            ft.remove(fDelete);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void goMyCreations() {
        // Unlike the other push methods, this one adds no fade animation; the fragment goes onto
        // fragmentStack right after the commit so back presses reach it.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        CreationsFragment frag = CreationsFragment.newInstance();
        ft.add(otherFragmentsId, frag, "MY_CREATIONS");
        ft.commitAllowingStateLoss();

        fragmentStack.add(frag);
    }

    @Override
    public void goEditScenario(boolean isPrivate, String scenarioId, ArrayList<Scenario> mergedList) {
        // A null id opens nothing, and a null or empty list is replaced with the list the
        // scenarios tab returns for this id.
        if (scenarioId == null) return;

        if (scenariosFragment != null && (mergedList == null || mergedList.size() == 0)) {
            mergedList = ((ScenariosFragment) scenariosFragment).getNextScenarios(scenarioId);
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        EditorFragment frag = EditorFragment.newInstance(scenarioId, isPrivate, mergedList);
        ft.add(otherFragmentsId, frag, "SCENARIOS_EDIT");
        ft.commitAllowingStateLoss();

        fragmentStack.add(frag);
    }

    @Override
    public void goFilter(ScenarioBrowse filter) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        FilterFragment frag = FilterFragment.newInstance(filter);
        // The filter overlay uses the fullFragments container instead of otherFragments.
        ft.add(fullFragmentsId, frag, "FILTER_VIEW");
        ft.commitAllowingStateLoss();

        fragmentStack.add(frag);
    }

    @Override
    public void goCreateYourOwn() {
        // selectedTab is set before showing, so a later tap on this tab counts as a repeat tap.
        selectedTab = 17;
        showTab(17);
    }

    @Override
    public void goCreateScenario() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        MyEditorFragment frag = MyEditorFragment.newInstance();
        ft.add(otherFragmentsId, frag, "MY_SCENARIOS_EDIT");
        ft.commitAllowingStateLoss();

        fragmentStack.add(frag);
    }

    @Override
    public void doUpload(Scenario s, UploadInterface callback) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        UploadFragment frag = UploadFragment.newInstance(callback, s);
        // The upload overlay goes into the full-screen container, which applyLayoutSizes does not
        // resize.
        ft.add(fullScreenFragmentsId, frag, "UPLOAD_SCENARIO");
        ft.commitAllowingStateLoss();

        fragmentStack.add(frag);
    }

    @Override
    public void onBackPressed() {
        // The newest stack fragment is asked first, and it is popped when it returns false; with
        // an empty stack the activity finishes, whichever tab is showing.
        if (fragmentStack.size() > 0) {
            boolean isHandled = ((FragmentInterface) fragmentStack.get(fragmentStack.size() - 1)).onBackPressed();

            if (!isHandled) {
                onFragmentBack();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results go only to the newest stack fragment; tab fragments do not get them
        // through this method.
        if (fragmentStack.size() > 0) {
            Iterables.getLast(fragmentStack).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void doShowInterstitial() {
        // Shows at most one interstitial, trying Presage, then MoPub, then AdMob, and then starts
        // a load for each network whose ad is not ready. It expects initAds to have created all
        // three objects, and removeAds to have been followed by useAds being false.
        if (AppSettings.useAds) {
            if (presageInterstitial.isLoaded()) {
                presageInterstitial.show();
            } else if (moPubInterstitial.isReady()) {
                moPubInterstitial.show();
            } else if (adMobInterstitial.isLoaded()) {
                adMobInterstitial.show();
            }

            // These refills run after the show attempt, so the network just shown is reloaded too
            // if it now reports not ready.
            if (!presageInterstitial.isLoaded()) {
                presageInterstitial.load();
            }

            if (!moPubInterstitial.isReady()) {
                moPubInterstitial.load();
            }

            if (!adMobInterstitial.isLoaded()) {
                Bundle extras = new Bundle();

                if (!personalizedAds) {
                    extras.putString("", "1");
                }

                AdRequest request = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .addTestDevice("")
                        .build();

                adMobInterstitial.loadAd(request);
            }
        }
    }

    @Override
    public void removeAds() {
        // Content gets the full height back, both banner loaders are cancelled, and the banners
        // and MoPub interstitial are destroyed; the Presage and AdMob interstitial objects stay,
        // and doShowInterstitial uses them only while useAds is true.
        AppSettings.contentHeight = AppSettings.screenHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight;
        panelAds.setVisibility(View.GONE);
        handler.removeCallbacks(moPubLoader);
        handler.removeCallbacks(adMobLoader);

        if (moPubBanner != null) {
            moPubBanner.destroy();
            moPubBanner = null;
        }

        if (moPubInterstitial != null) {
            moPubInterstitial.destroy();
            moPubInterstitial = null;
        }

        if (adMobBanner != null) {
            adMobBanner.destroy();
            adMobBanner = null;
        }

        // Fragments refresh their purchase state before the layout is reapplied.
        requestReloadPurchaseStatus();
        applyLayoutSizes();
    }

    @Override
    public void onInAppsResponse(InAppsOperation operation) {
        //Restore
        if (operation.operation == 8848) {
            // Only a successful result for operation 8848 that carries a purchase list is acted
            // on; the list is copied into an array for the task's varargs and checked off the main
            // thread.
            if (operation.isOk) {
                //See if we have to remove ads
                if (operation.purchases != null) {
                    UserPurchase[] purchases = new UserPurchase[operation.purchases.size()];
                    for (int i = 0; i < operation.purchases.size(); i++) {
                        purchases[i] = operation.purchases.get(i);
                    }
                    new RestoreAdsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, purchases);
                }
            }
        }
    }

    /**
     * Decides on a background thread whether any purchase removes ads, then applies the result on
     * the main thread; it holds the activity through a weak reference, so the activity can be
     * collected while the task runs.
     */
    public static class RestoreAdsTask extends AsyncTask<UserPurchase, Void, Boolean> {
        public boolean noAdsPurchased = false;
        public final WeakReference<MainActivity> activityRef;

        public RestoreAdsTask(MainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public Boolean doInBackground(UserPurchase... params) {
            if (activityRef.get() == null) return false;

            // Ads are first reset to enabled in storage and in AppSettings, then turned off if any
            // SKU contains .noads, so an empty purchase list turns ads back on.
            ScenariosManager.setAds(activityRef.get(), true);
            AppSettings.useAds = true;
            noAdsPurchased = false;

            for (UserPurchase operation : params) {
                if (operation.sku.contains(".noads")) {
                    noAdsPurchased = true;
                    AppSettings.useAds = false;
                    ScenariosManager.setAds(activityRef.get(), false);
                    MyLog.d(MyLog.logName, "RESTORE: NOADS");
                }
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean done) {
            super.onPostExecute(done);

            // done is false only when the activity was already gone at the start; the reference is
            // checked again because it may have been cleared since.
            if (done) {
                if (activityRef.get() == null) return;

                // With no ad-removal purchase, ads start again and the panel is shown, so each
                // such restore runs initAds once more.
                if (!noAdsPurchased) {
                    activityRef.get().initAds();
                    activityRef.get().requestReloadPurchaseStatus();
                    activityRef.get().panelAds.setVisibility(View.VISIBLE);
                    activityRef.get().applyLayoutSizes();
                } else {
                    activityRef.get().removeAds();
                }
            }
        }
    }

    @Override
    public void requestReload() {
        // Reloads every stack fragment and the scenarios and create tabs; the more tab is left out
        // here, unlike in requestReloadPurchaseStatus.
        for (Fragment f : fragmentStack) {
            if (f instanceof FragmentInterface) {
                ((FragmentInterface) f).reload();
            }
        }

        if (scenariosFragment != null) {
            ((ScenariosFragment) scenariosFragment).reload();
        }

        if (createOwnFragment != null) {
            ((CreateOwnFragment) createOwnFragment).reload();
        }
    }

    @Override
    public void requestReloadPurchaseStatus() {
        // Purchase status goes to every stack fragment and to all three tabs, so changes from a
        // restore or removeAds show everywhere.
        for (Fragment f : fragmentStack) {
            if (f instanceof FragmentInterface) {
                ((FragmentInterface) f).reloadPurchaseStatus();
            }
        }

        if (scenariosFragment != null) {
            ((ScenariosFragment) scenariosFragment).reloadPurchaseStatus();
        }

        if (createOwnFragment != null) {
            ((CreateOwnFragment) createOwnFragment).reloadPurchaseStatus();
        }

        if (moreFragment != null) {
            ((MoreFragment) moreFragment).reloadPurchaseStatus();
        }
    }

    @Override
    public void onFlagScenario(Scenario scenario) {
        // Opens FlagActivity with the scenario's filename as its only extra.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, FlagActivity.class);
        intent.putExtra("filename", scenario.filename);
        startActivity(intent);
    }

    @Override
    public void onSendFeedback() {
        // Opens FeedbackActivity with no extras.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, FeedbackActivity.class);
        startActivity(intent);
    }

    @Override
    public InAppsInterface getInAppInterface() {
        // Fragments get the billing backend here; it is null after onDestroy.
        return billingInterface;
    }

    /**
     * Tries the Amazon store app URI first; if no activity can handle it, a second URI built from
     * the package name is started instead, and a failure there is not caught. NEW_TASK allows a
     * context that is not an activity to start either intent.
     */
    @SuppressWarnings("SameParameterValue")
    public static void openOnAmazonMarket(Context context, String appPackageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }
}
