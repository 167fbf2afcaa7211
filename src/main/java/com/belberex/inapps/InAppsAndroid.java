/*
 * Wraps the Play billing client so callers can buy products, list product details and list owned
 * purchases, with each result delivered as an InAppsOperation to an InAppsClientInterface
 * callback. Every public operation goes through runWhenReady, which runs the work at once when
 * setup has succeeded and otherwise opens a new connection first. The setupSuccessful flag is
 * shared between the connection listener and runWhenReady, and a disconnect clears it. A purchase
 * finishes in two steps: doPurchase starts the flow and keeps its callback in clientCallback, and
 * onPurchasesUpdated later reports the outcome to that callback.
 */
package com.belberex.inapps;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InAppsAndroid implements InAppsInterface, PurchasesUpdatedListener {

    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * Held weakly so this object does not keep the activity alive; it is read back when building
     * the client and again when launching a purchase flow.
     */
    public WeakReference<Activity> activityRef;
    public BillingClient billingClient;

    public boolean setupSuccessful;
    /**
     * Code from the most recent setup attempt, stored whether or not it succeeded.
     */
    public int setupResponseCode;
    /**
     * Callback of the latest doPurchase; onPurchasesUpdated reports to it, so a newer purchase
     * call changes where an earlier flow's outcome is delivered.
     */
    public InAppsClientInterface clientCallback;

    public InAppsAndroid(Activity activity) {
        activityRef = new WeakReference<>(activity);
        billingClient = BillingClient.newBuilder(activityRef.get()).setListener(this).build();
        // Connects right away with no pending action, so later calls can usually run without
        // waiting for setup.
        startBillingConnection(null);
    }

    /**
     * Runs onSetup only when setup returns OK; on any other code the action is dropped and whoever
     * queued it gets no callback.
     */
    public final void startBillingConnection(final Runnable onSetup)
    {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next runWhenReady reconnect instead of running
                // against a dead connection.
                setupSuccessful = false;
            }

            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                String logString = "Setup finished. Response code: " + billingResponseCode;

                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    setupSuccessful = true;

                    if (onSetup != null)
                        onSetup.run();
                }

                setupResponseCode = billingResponseCode;
            }
        });
    }

    @Override
    public void destroy() {
        // The client is ended and released only when it reports ready; otherwise it is kept, and
        // later calls may still reconnect it.
        if (billingClient != null && billingClient.isReady())
        {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    @Override
    public void doPurchase(final int typePurchase, final String sku, InAppsClientInterface callback)
    {
        this.clientCallback = callback;
        runWhenReady(() -> {
            // Rechecked inside the action because destroy may have released the client before it
            // runs; in that case the caller gets no callback.
            if (billingClient == null || ! billingClient.isReady())
                return;

            String logString = "Launching in-app purchase flow. SKU " + sku;


            // TYPE_ENTITLEMENT maps to one-time in-app products; any other value, not only
            // TYPE_SUBSCRIPTION, is treated as a subscription.
            String typeBilling = typePurchase==TYPE_ENTITLEMENT ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku(sku)
                    .setType(typeBilling)
                    .build();

            int responseCode = billingClient.launchBillingFlow( activityRef.get(), flowParams);

            // An OK code only means the flow was shown; the real outcome, including a user cancel,
            // arrives later through onPurchasesUpdated.
            if (responseCode != BillingClient.BillingResponse.OK) {
                InAppsOperation operation = new InAppsOperation();
                operation.operation = InAppsOperation.INAPPS_PURCHASE;
                operation.isOk = false;
                operation.billingCode = responseCode;
                if (callback != null)
                    callback.onInAppsResponse(operation);
            }
        });
    }

    @Override
    public void doQueryInventory(final int typePurchase, InAppsClientInterface callback, final ArrayList<String> skus) {
        runWhenReady(() -> {
            if (billingClient == null || ! billingClient.isReady())
                return;

            SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
            if (typePurchase == TYPE_ENTITLEMENT)
                paramsBuilder.setType(BillingClient.SkuType.INAPP);
            else
                paramsBuilder.setType(BillingClient.SkuType.SUBS);

            // With a null list no SKUs are set on the request.
            if (skus != null)
                paramsBuilder.setSkusList(skus);

            billingClient.querySkuDetailsAsync(paramsBuilder.build(),
                    (responseCode, skuDetailsList) -> {
                        String logString = "Query inventory response code: " + responseCode;
                        // Built inside the async listener, so the callback fires when the billing
                        // client replies, not when doQueryInventory returns.
                        InAppsOperation operation = new InAppsOperation();
                        operation.operation = InAppsOperation.INAPPS_INVENTORY;

                        if (responseCode == BillingClient.BillingResponse.OK) {
                            operation.isOk = true;
                            operation.skusDetail = new ArrayList<>();
                            for (SkuDetails skusDetail : skuDetailsList) {
                                operation.skusDetail.add(toPurchaseDetail(skusDetail));
                            }


                        }
                        else
                        {
                            // On failure only isOk is set; billingCode keeps its default and
                            // skusDetail stays the empty list the field starts with.
                            operation.isOk = false;
                        }
                        if (callback !=null)
                            callback.onInAppsResponse(operation);
                    });
        });
    }

    @Override
    public void doQueryPurchases(InAppsClientInterface callback)
    {
        runWhenReady(() -> {
            if (billingClient == null || ! billingClient.isReady())
                return;

            long startTime = System.currentTimeMillis();

            // In-app purchases are read first, and their result code alone decides whether the
            // whole operation succeeds.
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

            String logString = "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms";
            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported2()) {
                Purchase.PurchasesResult subscriptionResult
                        = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                if (subscriptionResult != null && subscriptionResult.getPurchasesList() != null) {
                    logString = "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - startTime) + "ms";

                    logString = "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + subscriptionResult.getPurchasesList().size();

                    // Check for errors.
                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                        // Subscriptions are appended to the in-app result list in place, so one
                        // list carries both kinds; a failed subscription query is skipped and does
                        // not fail the operation.
                        purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    }
                }
            } else if (purchasesResult.getResponseCode() != BillingClient.BillingResponse.OK) {
                logString = "queryPurchases() got an error response code: " + purchasesResult.getResponseCode();

            }



            InAppsOperation operation = new InAppsOperation();
            operation.operation = InAppsOperation.INAPPS_PURCHASES;
            if  (billingClient != null &&
                    purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {


                operation.isOk = true;
                operation.purchases = new ArrayList<>();
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    operation.purchases.add(toUserPurchase(purchase));
                }
                if (callback !=null)
                    callback.onInAppsResponse(operation);

            }
            else {
                logString = "Billing client was null or result code ("
                        + purchasesResult.getResponseCode()
                        + ") was bad - quitting";
                operation.isOk = false;
                if (callback !=null)
                    callback.onInAppsResponse(operation);
            }

        });
    }

    @Override
    public boolean isSetupSuccessful() {
        return setupSuccessful;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        InAppsOperation operation = new InAppsOperation();
        operation.operation = InAppsOperation.INAPPS_PURCHASE;
        // Once destroy has nulled the client, any late update is reported as a failure with no
        // purchases.
        if (billingClient == null)
        {
            operation.isOk = false;
            if (clientCallback !=null)
                clientCallback.onInAppsResponse(operation);
            return;
        }
        else {
            operation.isOk = true;
            operation.purchases = new ArrayList<>();
            if (purchases != null)
                for (Purchase purchase : purchases)
                {
                    operation.purchases.add( toUserPurchase(purchase));
                }
            // Example: a cancelled flow gives a non-OK code, so isOk becomes false while
            // billingCode carries that code, and purchases stays empty when the list is null.
            operation.billingCode = responseCode;
            if(responseCode!=BillingClient.BillingResponse.OK)
                operation.isOk = false;

            if (clientCallback!=null)
                clientCallback.onInAppsResponse(operation);
        }
    }

    /**
     * Each call made while not set up starts its own connection attempt, and a failed attempt
     * drops the action without a callback.
     */
    public final void runWhenReady(Runnable runnowIfNeeded)
    {
        if (setupSuccessful)
        {
            runnowIfNeeded.run();
        }
        else
        {
            startBillingConnection(runnowIfNeeded);
        }
    }

    /**
     * Order ID, SKU and raw JSON go through the constructor; the remaining purchase fields are
     * copied one by one.
     */
    public final UserPurchase toUserPurchase(Purchase purchase)
    {
        UserPurchase userPurchase = new UserPurchase(purchase.getOrderId(),purchase.getSku(), purchase.getOriginalJson());
        userPurchase.isAutoRenew = purchase.isAutoRenewing();
        userPurchase.packageName = purchase.getPackageName();
        userPurchase.purchaseTime = purchase.getPurchaseTime();
        userPurchase.purchaseToken = purchase.getPurchaseToken();
        userPurchase.signature = purchase.getSignature();

        return userPurchase;
    }

    /**
     * subscriptionPeriod and isReward are not filled here and keep their defaults.
     */
    public final PurchaseDetail toPurchaseDetail(SkuDetails skuDetails)
    {
        PurchaseDetail purchaseDetail = new PurchaseDetail(skuDetails.getType(), skuDetails.getSku());
        purchaseDetail.description  = skuDetails.getDescription();
        purchaseDetail.trialPeriod = skuDetails.getFreeTrialPeriod();
        purchaseDetail.introPrice = skuDetails.getIntroductoryPrice();
        purchaseDetail.introPriceMicros = skuDetails.getIntroductoryPriceAmountMicros();
        purchaseDetail.introPriceCycles = skuDetails.getIntroductoryPriceCycles();
        purchaseDetail.introPricePeriod = skuDetails.getIntroductoryPricePeriod();
        purchaseDetail.price = skuDetails.getPrice();
        purchaseDetail.priceMicros = skuDetails.getPriceAmountMicros();
        purchaseDetail.currencyCode = skuDetails.getPriceCurrencyCode();
        purchaseDetail.title = skuDetails.getTitle();
        return purchaseDetail;
    }

    /**
     * Dereferences billingClient, so it is only called after the ready check in doQueryPurchases;
     * true only when the subscriptions feature reports OK.
     */
    public final boolean areSubscriptionsSupported2() {
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseCode != BillingClient.BillingResponse.OK) {
            String logString = "areSubscriptionsSupported() got an error response: " + responseCode;
        }
        return responseCode == BillingClient.BillingResponse.OK;
    }
}
