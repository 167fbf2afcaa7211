/*
 * Plain holder for one owned purchase, filled field by field from a billing purchase record.
 */
package com.belberex.inapps;

public class UserPurchase{
    public String orderID;
    public String packageName;
    public String sku;
    public long purchaseTime;
    public String purchaseToken;
    public String signature;
    public String originalJson;
    public boolean isAutoRenew;
    public UserPurchase(String orderID, String sku, String originalJson) {
        this.orderID = orderID;
        this.originalJson = originalJson;
        this.sku = sku;

    }

    /**
     * Builds a new instance with every field copied; the strings are shared references, so the
     * copy is independent only when a field is reassigned.
     */
    public UserPurchase copyObjectAndVals()
    {

        UserPurchase purcharse = new UserPurchase(orderID,sku, originalJson);
        purcharse.packageName = this.packageName;
        purcharse.purchaseTime = this.purchaseTime;
        purcharse.purchaseToken = this.purchaseToken;
        purcharse.signature = this.signature;
        purcharse.isAutoRenew = this.isAutoRenew;
        return purcharse;

    }

    @Override
    public String toString() {
        // Prints the order ID under the label type, followed by the raw JSON.
        return "PurchaseInfo(type:" + orderID + "):" + originalJson;
    }


}
