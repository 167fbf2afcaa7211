// Stand-in for the billing library's 1.x API (com.android.billingclient.api); no billing service here.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
