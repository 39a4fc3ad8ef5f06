// Stand-in for the billing library's purchase record: product id, token, state and acknowledgement.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    private final String sku;
    private final String skuType;
    private final String purchaseToken;
    private final int purchaseState;
    private volatile boolean acknowledged;

    Purchase(String sku, String skuType, String purchaseToken, int purchaseState) {
        this.sku = sku;
        this.skuType = skuType;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    String getSkuType() {
        return skuType;
    }

    /**
     * Flips the flag on this same object; the library's Purchase reads acknowledgement from its
     * fixed JSON, so only a new query shows it.
     */
    void setAcknowledged() {
        acknowledged = true;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ", state " + purchaseState + ", acknowledged " + acknowledged + ")";
    }

    public static final class PurchaseState {

        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    public static final class PurchasesResult {

        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        // null when the response code is not OK.
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
