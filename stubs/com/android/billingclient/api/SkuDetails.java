// Stand-in for the billing library's 1.x API (com.android.billingclient.api); no billing service here.
// The stand-in service never lists products; the class exists for the callers' types.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String title;
    private final String description;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String sku, String type, String title, String description,
                      String price, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /** No trial or introductory offers: these are all empty. */
    public String getFreeTrialPeriod() {
        return "";
    }

    public String getIntroductoryPrice() {
        return "";
    }

    public String getIntroductoryPriceAmountMicros() {
        return "";
    }

    public String getIntroductoryPriceCycles() {
        return "";
    }

    public String getIntroductoryPricePeriod() {
        return "";
    }
}
