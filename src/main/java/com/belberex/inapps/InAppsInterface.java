/*
 * Store-independent billing contract: typePurchase takes TYPE_ENTITLEMENT or TYPE_SUBSCRIPTION,
 * and results arrive asynchronously through InAppsClientInterface rather than as return values.
 */
package com.belberex.inapps;

import java.util.ArrayList;

public interface InAppsInterface {
    final static int TYPE_ENTITLEMENT = 1;
    final static int TYPE_SUBSCRIPTION = 2;

    /**
     * check result of setup methods
     */
    boolean isSetupSuccessful();
    void doQueryInventory(int typePurchase, InAppsClientInterface callback, ArrayList<String> skus);
    void doQueryPurchases(InAppsClientInterface calblack);
    void doPurchase(int typePurchase, String sku, InAppsClientInterface callback);
    void destroy();
}
