/*
 * Holds one product's store listing: the constructor sets type and SKU, and the caller assigns
 * price, title, description and intro-offer fields afterwards.
 */
package com.belberex.inapps;

public class PurchaseDetail {
    public String type;
    public String description;
    public boolean isReward;
    public String sku;
    public String title;

    public String subscriptionPeriod;
    public String trialPeriod;
    public String introPrice;
    public String introPriceMicros;
    public String introPriceCycles;
    public String introPricePeriod;
    public String price;
    public long priceMicros;
    public String currencyCode;


    public PurchaseDetail(String type, String SKU)
    {
        this.type = type;
        this.sku = SKU;


    }



}
