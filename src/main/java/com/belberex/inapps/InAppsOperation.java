/*
 * Serializable result record passed to InAppsClientInterface; operation holds one of the three tag
 * constants below, and both lists start empty rather than null.
 */
package com.belberex.inapps;

import java.io.Serializable;
import java.util.ArrayList;

public class InAppsOperation implements Serializable {
    public static final int INAPPS_PURCHASE = 4496;
    public static final int INAPPS_INVENTORY = 13200;
    public static final int INAPPS_PURCHASES = 8848;

    public static final int STATUS_OK = 0;

    public static final int STATUS_OWNED = 7;

    public int operation;
    public int billingCode;
    public boolean isOk;
    public ArrayList<UserPurchase> purchases = new ArrayList<>();
    public ArrayList<PurchaseDetail> skusDetail = new ArrayList<>();

}
