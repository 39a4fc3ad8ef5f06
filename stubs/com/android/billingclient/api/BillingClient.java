// Stand-in for the billing library's client. The real store cannot run here: this client connects
// to the local catalogue (Catalogue) and the held purchases (Store). Every listener is called back
// later on the main looper, never from inside the call that started the work.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class BillingClient {

    static final String TAG = "BillingClient";

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final boolean pendingPurchasesEnabled;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener, boolean pendingPurchasesEnabled) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
        this.pendingPurchasesEnabled = pendingPurchasesEnabled;
    }

    /**
     * The context is ignored in this stub, while the billing library keeps it to reach the Play
     * Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The connection always succeeds with OK in this stub, and onBillingServiceDisconnected is
     * never called; the library's connection can fail or drop.
     */
    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult billingResult;
        final List<SkuDetails> details;

        if (!connected) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
            details = null;
        } else {
            Map<String, Catalogue.Entry> catalogue = null;
            String failure = null;
            try {
                catalogue = Catalogue.load();
            } catch (IOException e) {
                failure = "cannot read the product catalogue: " + e;
                Log.w(TAG, failure);
            }

            if (catalogue == null) {
                billingResult = result(BillingResponseCode.ERROR, failure);
                details = null;
            } else {
                List<SkuDetails> found = new ArrayList<SkuDetails>();
                for (String sku : new LinkedHashSet<String>(params.getSkus())) {
                    Catalogue.Entry entry = catalogue.get(sku);
                    if (entry != null && entry.skuType.equals(params.getSkuType())) {
                        found.add(new SkuDetails(entry));
                    }
                }
                billingResult = result(BillingResponseCode.OK, found.size() + " of " + params.getSkus().size() + " products found");
                details = found;
            }
        }

        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(billingResult, details);
            }
        });
    }

    // Answers at once from the store's record: the held purchases of the given type (pending ones only
    // when the client enabled pending purchases).
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
        }

        List<Purchase> held = new ArrayList<Purchase>();
        for (Purchase purchase : Store.purchases) {
            if (purchase.getSkuType().equals(skuType) && isVisible(purchase)) {
                held.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, held.size() + " purchases held"), held);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult billingResult;

        if (!connected) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        } else {
            Purchase purchase = Store.findByToken(params.getPurchaseToken());
            if (purchase == null) {
                billingResult = result(BillingResponseCode.ITEM_NOT_OWNED, "no purchase has this token");
            } else if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                billingResult = result(BillingResponseCode.DEVELOPER_ERROR, "only a paid purchase can be acknowledged");
            } else {
                purchase.setAcknowledged();
                billingResult = result(BillingResponseCode.OK, "acknowledged");
            }
        }

        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(billingResult);
            }
        });
    }

    // No payment can be made here: the flow ends as if the user backed out, unless the store already
    // holds a purchase of the product (set by a test), which the flow then hands over.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }

        Purchase held = Store.find(params.getSkuDetails().getSku());
        final BillingResult outcome;
        final List<Purchase> purchases;
        if (held != null && isVisible(held)) {
            outcome = result(BillingResponseCode.OK, "purchase flow ended with a purchase");
            purchases = new ArrayList<Purchase>(Collections.singletonList(held));
        } else {
            outcome = result(BillingResponseCode.USER_CANCELED, "purchase flow ended without a purchase");
            purchases = null;
        }

        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases);
            }
        });
        return result(BillingResponseCode.OK, "purchase flow launched");
    }

    private boolean isVisible(Purchase purchase) {
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                || (pendingPurchasesEnabled && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING);
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        /**
         * build checks nothing in this stub, while the library's build throws when no purchases
         * listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener, pendingPurchasesEnabled);
        }
    }

    /**
     * Only six of the library's response codes are defined here, each with the library's value.
     */
    public static final class BillingResponseCode {

        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {

        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
