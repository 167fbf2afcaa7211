/*
 * Implements InAppsInterface with empty constructor, purchase, query and destroy bodies, so no
 * callback is ever made; setup reports success only when the public setupToken field is non-null.
 */
package com.belberex.inapps;

import android.content.Context;

import java.util.ArrayList;

public class InAppsAmazon implements InAppsInterface {

    public String setupToken;

    public InAppsAmazon(Context context) {
    }

    @Override
    public boolean isSetupSuccessful() {
        return setupToken!=null;
    }

    @Override
    public void doPurchase(int typePurchase, String sku, InAppsClientInterface callback) {

    }

    @Override
    public void doQueryInventory(int typePurchase, InAppsClientInterface callback, ArrayList<String> skus) {

    }

    @Override
    public void doQueryPurchases(InAppsClientInterface callback) {
    }

    @Override
    public void destroy() {


    }
}
