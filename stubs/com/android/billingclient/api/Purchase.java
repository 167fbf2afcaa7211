// Stand-in for the billing library's 1.x API (com.android.billingclient.api); no billing service here.
// Tests build purchases with the public constructors and hand them to BillingClient.addOwnedPurchase.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final String purchaseToken;
    private final boolean autoRenewing;
    private final String signature;

    /** A purchase of sku made now, with an order id derived from the token. */
    public Purchase(String sku, String purchaseToken) {
        this("order-" + purchaseToken, null, sku, System.currentTimeMillis(), purchaseToken, false);
    }

    public Purchase(String orderId, String packageName, String sku, long purchaseTime,
                    String purchaseToken, boolean autoRenewing) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
        this.signature = "";
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /** Empty: nothing here signs purchases. */
    public String getSignature() {
        return signature;
    }

    /** The fields above as one JSON object. */
    public String getOriginalJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseToken", purchaseToken);
            json.put("autoRenewing", autoRenewing);
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        public PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
