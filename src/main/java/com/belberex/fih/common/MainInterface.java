/*
 * Declares the callbacks through which a screen asks its host for navigation, scenario uploads,
 * flag reports, filtering, reloads, in-app purchase access, ads and feedback. The reload requests
 * pair with the reload methods that fragments implement.
 */
package com.belberex.fih.common;

import com.belberex.fih.common.model.Scenario;
import com.belberex.fih.common.model.ScenarioBrowse;
import com.belberex.inapps.InAppsInterface;

import java.util.ArrayList;

public interface MainInterface {
   /**
    * The outcome is reported later through the given UploadInterface's uploadComplete.
    */
   void doUpload(Scenario editScenario, UploadInterface uploadInterface);
   void onFragmentBack();

   void onFlagScenario(Scenario scenario);

   void goFilter(ScenarioBrowse browseFilter);

   void requestReload();
   void requestReloadPurchaseStatus();

   /**
    * nextScenarios carries the list that goes with the chosen scenario, along with whether it
    * belongs to the user.
    */
   void goEditScenario(boolean isMine, String scenarioId, ArrayList<Scenario> nextScenarios);

   InAppsInterface getInAppInterface();

   void removeAds();

   void doShowInterstitial();

   void onUpdateFilter(ScenarioBrowse browseFilter);

   void goMyCreations();

   void goCreateYourOwn();
   
   void goCreateScenario();

   void onSendFeedback();
}
