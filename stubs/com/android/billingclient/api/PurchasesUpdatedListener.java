// Stand-in for the billing library's listener told how a purchase flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    // purchases is null when the flow ended without a purchase.
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
