// Stand-in for the billing library's 1.x API (com.android.billingclient.api); no billing service here.
// The service answers "unpaid": every purchase flow ends cancelled by the user, and only purchases a
// test adds through addOwnedPurchase are reported as owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Response codes, numbered as in the 1.x library. */
    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final List<Purchase> ownedInApps = new ArrayList<>();
    private static final List<Purchase> ownedSubs = new ArrayList<>();

    /** For tests: the service will report this in-app purchase as owned. */
    public static void addOwnedPurchase(Purchase purchase) {
        addOwnedPurchase(SkuType.INAPP, purchase);
    }

    /** For tests: the service will report this purchase of the given SkuType as owned. */
    public static void addOwnedPurchase(String skuType, Purchase purchase) {
        synchronized (ownedInApps) {
            (SkuType.SUBS.equals(skuType) ? ownedSubs : ownedInApps).add(purchase);
        }
    }

    /** For tests: forget every owned purchase. */
    public static void clearOwnedPurchases() {
        synchronized (ownedInApps) {
            ownedInApps.clear();
            ownedSubs.clear();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null)
                throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2, CLOSED = 3;

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;
    /** Bumped by endConnection so a connection answer still in flight is dropped. */
    private volatile int generation;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    /** Connects asynchronously: the listener hears OK on the main looper, unless endConnection ran first. */
    public void startConnection(final BillingClientStateListener listener) {
        // A client closed by endConnection connects again here. The 1.x library instead answers
        // DEVELOPER_ERROR and stays closed.
        if (state != CONNECTED)
            state = CONNECTING;
        final int startedIn = generation;
        // Even an already connected client hears OK only when the main looper runs, unlike the
        // library's immediate answer. This stub never calls onBillingServiceDisconnected.
        mainHandler.post(() -> {
            if (startedIn != generation)
                return;
            state = CONNECTED;
            listener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public void endConnection() {
        generation++;
        state = CLOSED;
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    public int isFeatureSupported(String feature) {
        if (!isReady())
            return BillingResponse.SERVICE_DISCONNECTED;
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    /** The flow "opens" and the user backs out: the purchases listener hears USER_CANCELED, no purchases. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady())
            return BillingResponse.SERVICE_DISCONNECTED;
        if (params == null || params.getSku() == null)
            return BillingResponse.DEVELOPER_ERROR;
        mainHandler.post(() -> purchasesListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    /** Answers with a fresh, modifiable list of the purchases tests added for that SkuType. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady())
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        List<Purchase> list = new ArrayList<>();
        synchronized (ownedInApps) {
            list.addAll(SkuType.SUBS.equals(skuType) ? ownedSubs : ownedInApps);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    /** No product catalogue here: answers OK with an empty list, on the main looper. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code = isReady() ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        mainHandler.post(() -> listener.onSkuDetailsResponse(code,
                code == BillingResponse.OK ? new ArrayList<SkuDetails>() : null));
    }
}
