// Part of the billing library stand-in: the store's record of the purchases the user holds.
// It starts empty (nothing paid). It is package-private: nothing in the app can fill it; only test code
// in this package does.
package com.android.billingclient.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class Store {

    static final List<Purchase> purchases = new CopyOnWriteArrayList<Purchase>();

    private Store() {
    }

    static Purchase find(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    static Purchase findByToken(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
