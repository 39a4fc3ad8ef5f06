// Test-only hook into the billing stand-in's store: records or drops the purchases the user holds.
package com.android.billingclient.api;

import java.io.IOException;
import java.util.UUID;

public final class TestStore {

    private TestStore() {
    }

    // Records the product as bought and paid for; returns the new, not yet acknowledged purchase.
    public static Purchase hold(String sku) {
        return hold(sku, Purchase.PurchaseState.PURCHASED);
    }

    // Records a purchase of a catalogue product in the given Purchase.PurchaseState, replacing any
    // earlier purchase of the same product.
    public static synchronized Purchase hold(String sku, int purchaseState) {
        Catalogue.Entry entry;
        try {
            entry = Catalogue.load().get(sku);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the product catalogue " + Catalogue.file(), e);
        }
        if (entry == null) {
            throw new IllegalArgumentException("The catalogue " + Catalogue.file() + " does not sell " + sku);
        }

        Purchase purchase = new Purchase(sku, entry.skuType, UUID.randomUUID().toString(), purchaseState);
        Purchase earlier = Store.find(sku);
        if (earlier != null) {
            Store.purchases.remove(earlier);
        }
        Store.purchases.add(purchase);
        return purchase;
    }

    // Back to the unpaid state: no purchases held.
    public static void clear() {
        Store.purchases.clear();
    }
}
