// Stand-in for the billing library's 1.x API (com.android.billingclient.api); no billing service here.
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;
    private String skuType;

    private BillingFlowParams() {
    }

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public BillingFlowParams build() {
            BillingFlowParams copy = new BillingFlowParams();
            copy.sku = params.sku;
            copy.skuType = params.skuType;
            return copy;
        }
    }
}
