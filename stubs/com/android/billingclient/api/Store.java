// Part of the billing library stand-in: the store's record of the purchases the user holds.
// It starts empty (nothing paid) and only test code fills it; the app never touches it.
package com.android.billingclient.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Store {

    private static final List<Purchase> purchases = new CopyOnWriteArrayList<Purchase>();

    private Store() {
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
        Purchase earlier = find(sku);
        if (earlier != null) {
            purchases.remove(earlier);
        }
        purchases.add(purchase);
        return purchase;
    }

    public static List<Purchase> getPurchases() {
        return Collections.unmodifiableList(new ArrayList<Purchase>(purchases));
    }

    // Back to the unpaid state: no purchases held.
    public static void clear() {
        purchases.clear();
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
