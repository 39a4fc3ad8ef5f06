// Stand-in for the billing library's listener that receives product details.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    // skuDetails is null when the response code is not OK.
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails);
}
