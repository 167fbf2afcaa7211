/*
 * Builds the screen that offers feedback, a no-ads purchase and a purchase restore, and applies
 * the store results to the app's ad state. The fragment takes its MainActivity in onAttach and
 * uses it as the MainInterface for billing and feedback, and as the context for resources and
 * dialogs. Button clicks go to the in-app interface, which later calls onInAppsResponse with this
 * fragment as the client. That callback updates AppSettings.useAds, stores it through
 * ScenariosManager.setAds, refreshes the no-ads box and tells the activity to remove ads.
 * onCreateView must run before reloadPurchaseStatus, because that method uses the noAdsBox set
 * there.
 */
package com.belberex.fih.common.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.FragmentInterface;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.MainInterface;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.inapps.InAppsClientInterface;
import com.belberex.inapps.InAppsInterface;
import com.belberex.inapps.InAppsOperation;
import com.belberex.inapps.UserPurchase;
import com.belberex.utils.AppUtils;

import dmax.dialog.SpotsDialog;

import java.lang.ref.WeakReference;

public class MoreFragment extends Fragment implements FragmentInterface, InAppsClientInterface {

    /**
     * Cleared in onDetach, so every click listener and the response handler check it for null
     * before calling into the activity.
     */
    public MainInterface mainInterface;
    public View noAdsBox;
    /**
     * Set in onAttach; its activity is the Context used for every layout, view id and string
     * lookup by name through AppUtils.
     */
    public WeakReference<MainActivity> activityRef;
    /**
     * Shown by the restore click and dismissed in the restore branch of onInAppsResponse.
     */
    public AlertDialog progressDialog;

    public MoreFragment() {
        // Required empty public constructor
    }

    /**
     * Starts a restore only when billing setup succeeded: it shows a non-cancelable progress
     * dialog and then queries past purchases. If setup failed, nothing is shown and no query is
     * made.
     */
    public View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mainInterface!=null && mainInterface.getInAppInterface()!=null) {
                InAppsInterface myInterface = mainInterface.getInAppInterface();
                InAppsOperation requestOperation = new InAppsOperation();
                requestOperation.operation = 8848;
                if(myInterface.isSetupSuccessful()) {
                    //show loading
                    progressDialog = new SpotsDialog.Builder()
                            .setContext(activityRef.get())
                            .setCancelable(false)
                            .setMessage(getResources().getString(AppUtils.getIDString("STR_STORE_RESTORING", activityRef.get())))
                            .build();
                    progressDialog.show();

                    // The answer arrives in onInAppsResponse, where the restore branch closes
                    // progressDialog before looking at the result.
                    myInterface.doQueryPurchases(MoreFragment.this);
                }
            }
        }
    };

    /**
     * Asks the store to buy the no-ads item, and only when billing setup succeeded; the outcome
     * comes back through onInAppsResponse.
     */
    public View.OnClickListener buyNoAdsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mainInterface!=null && mainInterface.getInAppInterface()!=null) {
                InAppsInterface myInterface = mainInterface.getInAppInterface();
                InAppsOperation opOperation = new InAppsOperation();
                opOperation.operation = 4496;
                if(myInterface.isSetupSuccessful()) {
                    // The item id is the package name plus ".noads", so a package named a.b buys
                    // a.b.noads; the restore check looks for the same suffix.
                    myInterface.doPurchase(1, activityRef.get().getPackageName()+".noads", MoreFragment.this);
                }
            }
        }
    };

    public View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mainInterface!=null) {
                mainInterface.onSendFeedback();
            }
        }
    };

    /**
     * Opens this app's store listing: with AppSettings.useAmazonServices set it goes through
     * MainActivity.openOnAmazonMarket, otherwise it builds a Google Play details URL from the
     * package name and starts an ACTION_VIEW intent.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(AppSettings.useAmazonServices) {
                MainActivity.openOnAmazonMarket(activityRef.get(), activityRef.get().getPackageName());
            } else {
                Intent viewIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + activityRef.get().getPackageName()));
                startActivity(viewIntent);
            }
        }
    };

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Attachment fails with a RuntimeException for any host that is not a MainActivity, so the
     * activity itself serves as the MainInterface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            activityRef = new WeakReference<MainActivity>((MainActivity)context);
            mainInterface = activityRef.get();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainInterface = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(AppUtils.getIDLayout("more_fragment", activityRef.get()), container, false);
        //disable clicks on root view to disable behind the screen
        rootView.setOnClickListener(AppSettings.emptyClick);

        // Outer inset scaled to the screen and truncated to int; with appScale 1.5 it is 60.
        int textIntentGlobal = (int)(AppSettings.appScale * 40);

        noAdsBox = rootView.findViewById(AppUtils.getID("boxNoAds", activityRef.get()));
        View boxRestore = rootView.findViewById(AppUtils.getID("boxRestore", activityRef.get()));

        ScrollView contentBox = (ScrollView)rootView.findViewById(AppUtils.getID("content", activityRef.get()));
        // The scroll area fills the width, and its height is the content height minus two bars and
        // two insets; contentHeight 1800, barsHeight 150 and inset 60 give 1800 - 300 - 120 =
        // 1380. The inset is passed for each of the four remaining values.
        AppUtils.setLayoutParams(contentBox.getLayoutParams(), ScrollView.LayoutParams.MATCH_PARENT, (AppSettings.contentHeight - (AppSettings.barsHeight*2) - (textIntentGlobal*2)), textIntentGlobal, textIntentGlobal, textIntentGlobal, textIntentGlobal);

        // The three buttons get the same scaled size of 300 by 100, the same 10-unit value and a
        // light 45-unit font; only their click listeners differ.
        Button btFeedback = (Button)rootView.findViewById(AppUtils.getID("btFeedback", activityRef.get()));
        btFeedback.setOnClickListener(feedbackClickListener);
        AppUtils.setLayoutParams(btFeedback.getLayoutParams(), (300 * AppSettings.appScale), (100 * AppSettings.appScale), (10 * AppSettings.appScale), -1, -1, -1);
        AppUtils.setTextProperties(btFeedback, AppSettings.fontLight, (45 * AppSettings.appScale));

        Button btNoAds = (Button)rootView.findViewById(AppUtils.getID("btNoAds", activityRef.get()));
        btNoAds.setOnClickListener(buyNoAdsClickListener);
        AppUtils.setLayoutParams(btNoAds.getLayoutParams(), (300 * AppSettings.appScale), (100 * AppSettings.appScale), (10 * AppSettings.appScale), -1, -1, -1);
        AppUtils.setTextProperties(btNoAds, AppSettings.fontLight, (45 * AppSettings.appScale));

        Button btRestore = (Button)rootView.findViewById(AppUtils.getID("btRestore", activityRef.get()));
        btRestore.setOnClickListener(restoreClickListener);
        AppUtils.setLayoutParams(btRestore.getLayoutParams(), (300 * AppSettings.appScale), (100 * AppSettings.appScale), (10 * AppSettings.appScale), -1, -1, -1);
        AppUtils.setTextProperties(btRestore, AppSettings.fontLight, (45 * AppSettings.appScale));

        // Headings use the bold 60-unit font, while the second feedback line uses the light
        // 45-unit font.
        TextView noadsTxt = (TextView)rootView.findViewById(AppUtils.getID("noadsTxt", activityRef.get()));
        AppUtils.setTextProperties(noadsTxt, AppSettings.fontBold, (60 * AppSettings.appScale));
        TextView restoreTxt = (TextView)rootView.findViewById(AppUtils.getID("restoreTxt", activityRef.get()));
        AppUtils.setTextProperties(restoreTxt, AppSettings.fontBold, (60 * AppSettings.appScale));
        TextView feedbackline1 = (TextView)rootView.findViewById(AppUtils.getID("feedbackline1", activityRef.get()));
        AppUtils.setTextProperties(feedbackline1, AppSettings.fontBold, (60 * AppSettings.appScale));
        TextView feedbackline2 = (TextView)rootView.findViewById(AppUtils.getID("feedbackline2", activityRef.get()));
        AppUtils.setTextProperties(feedbackline2, AppSettings.fontLight, (45 * AppSettings.appScale));

        // Each of the three images is sized to a scaled 420 by 420 square.
        ImageView imgFeedback = (ImageView)rootView.findViewById(AppUtils.getID("imgFeedback", activityRef.get()));
        AppUtils.setLayoutParams(imgFeedback.getLayoutParams(), (420 * AppSettings.appScale), (420 * AppSettings.appScale), -1, -1, -1, -1);

        ImageView imgNoAds = (ImageView)rootView.findViewById(AppUtils.getID("imgNoAds", activityRef.get()));
        AppUtils.setLayoutParams(imgNoAds.getLayoutParams(), (420 * AppSettings.appScale), (420 * AppSettings.appScale), -1, -1, -1, -1);

        ImageView imgRestore = (ImageView)rootView.findViewById(AppUtils.getID("imgRestore", activityRef.get()));
        AppUtils.setLayoutParams(imgRestore.getLayoutParams(), (420 * AppSettings.appScale), (420 * AppSettings.appScale), -1, -1, -1, -1);

        // Runs here because noAdsBox has just been bound, so the screen opens matching the current
        // ad setting.
        reloadPurchaseStatus();

        return rootView;
    }

    @Override
    public void reload() {

    }

    @Override
    public void updateUISize() {

    }

    /**
     * Always returns false; reload and updateUISize above do nothing for this screen.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * AppSettings.useAds alone decides: false makes the no-ads box GONE so it takes no space, and
     * true shows it. noAdsBox must already be set by onCreateView.
     */
    @Override
    public void reloadPurchaseStatus() {
        if(!AppSettings.useAds) {
            noAdsBox.setVisibility(View.GONE);
        } else {
            noAdsBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Branches on the operation code of the finished store call: 4496 applies a no-ads purchase
     * result and 8848 a restore result. Any other code is ignored.
     */
    @Override
    public void onInAppsResponse(InAppsOperation operation) {
        if(operation.operation==4496) {
            if(operation.isOk) {
                // On success the ad flag is cleared in memory and stored, the box is hidden and,
                // while still attached, the activity removes ads and reloads purchase status.
                AppSettings.useAds = false;
                ScenariosManager.setAds(activityRef.get(), false);
                reloadPurchaseStatus();
                if(mainInterface!=null) {
                    mainInterface.removeAds();
                    mainInterface.requestReloadPurchaseStatus();
                }
            } else {
                // A failed purchase shows an error alert only for billing code 7; any other
                // failure code shows nothing.
                if(operation.billingCode == 7){
                    //Error
                    //alert an error happen
                    AppUtils.showOKAlert(
                            activityRef.get(),
                            getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())),
                            AppSettings.screenWidth,
                            getResources().getString(AppUtils.getIDString("STR_STORE_FAILED", activityRef.get())),
                            null);
                }
            }
        } else if(operation.operation==8848) {
            //close loading
            if(progressDialog!=null) {
                progressDialog.dismiss();
            }
            // A successful restore checks every returned purchase, and any SKU containing ".noads"
            // turns ads off just as a purchase does; several matches repeat the same steps. With
            // no match the ad state stays as it was, yet the done alert still appears.
            if(operation.isOk) {
                //check if it has NoAds
                for(UserPurchase tmpItem : operation.purchases) {
                    if(tmpItem.sku.contains(".noads")) {
                        //noAds purchased :D
                        AppSettings.useAds = false;
                        ScenariosManager.setAds(activityRef.get(), false);
                        reloadPurchaseStatus();
                        if(mainInterface!=null) {
                            mainInterface.removeAds();
                        }
                    }
                }
                // Purchase status is reloaded after every successful restore, whether or not a
                // no-ads item was found.
                if(mainInterface!=null) {
                    mainInterface.requestReloadPurchaseStatus();
                }

                AppUtils.showOKAlert(
                        activityRef.get(),
                        getResources().getString(AppUtils.getIDString("STR_DONE", activityRef.get())),
                        AppSettings.screenWidth,
                        getResources().getString(AppUtils.getIDString("STR_STORE_RESTORED", activityRef.get())),
                        null);
            } else {
                //Error
                //alert an error happen
                AppUtils.showOKAlert(
                        activityRef.get(),
                        getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())),
                        AppSettings.screenWidth,
                        getResources().getString(AppUtils.getIDString("STR_STORE_RESTORED_FAIL", activityRef.get())),
                        null);
            }
        }
    }
}
