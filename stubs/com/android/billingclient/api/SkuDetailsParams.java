// Stand-in for the billing library's parameters of a product-details query (product ids and type).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SkuDetailsParams {

    private final List<String> skus;
    private final String skuType;

    private SkuDetailsParams(List<String> skus, String skuType) {
        this.skus = skus;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkus() {
        return skus;
    }

    String getSkuType() {
        return skuType;
    }

    public static final class Builder {

        private List<String> skus;
        private String skuType;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            this.skus = new ArrayList<String>(skusList);
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        /**
         * Without setSkusList this throws NullPointerException, and a missing type is accepted;
         * the library throws IllegalArgumentException for either.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(Collections.unmodifiableList(skus), skuType);
        }
    }
}
