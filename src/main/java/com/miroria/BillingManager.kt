/*
 * Wraps the Play Billing client in a singleton that tracks a monthly and a yearly subscription. On
 * first use it builds a client that sends purchase updates back to itself. When offline it relies
 * on the stored subscription flag; otherwise it connects, then queries product details and owned
 * subscriptions. Results arrive through the three listener callbacks it implements; each one
 * updates the shared state and hasSubscription and notifies the weakly held IabOperationsListener.
 * launchPurchaseFlow depends on onSkuDetailsResponse having cached the SkuDetails first, and
 * purchases are acknowledged through handlePurchase.
 */
package com.miroria

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.prirovia.mindsetengine.Globals
import com.prirovia.mindsetengine.UserDefaults
import com.prirovia.mindsetengine.utilities.Utilities
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object BillingManager: PurchasesUpdatedListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener {

    /**
     * Held weakly so the singleton does not keep the listener alive; every notification goes
     * through get() and is skipped when no referent is present.
     */
    var iabOperationsListener:WeakReference<IabOperationsListener>? = null

    private var billingClient: BillingClient
    /**
     * Points at this object itself, so acknowledgement results arrive in
     * onAcknowledgePurchaseResponse.
     */
    val acknowledgePurchaseResponseListener:AcknowledgePurchaseResponseListener

    /**
     * Set by onSkuDetailsResponse when a product query returns the matching id. While these are
     * null, launchPurchaseFlow does nothing for that product.
     */
    var yearlySkuDetails:SkuDetails? = null
    var monthlySkuDetails:SkuDetails? = null

    /**
     * Latest billing phase; each assignment in this object is followed by a notification to the
     * listener.
     */
    var state:IABSTATE
    /**
     * Starts from the stored flag. setup recomputes it from owned purchases, and a completed
     * purchase sets it to true.
     */
    var hasSubscription:Boolean

    init {
        // Registering this object as the PurchasesUpdatedListener routes the results of
        // launchPurchaseFlow to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(Globals.activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        acknowledgePurchaseResponseListener = this

        state = IABSTATE.SETTING_UP
        iabOperationsListener?.get()?.iabStateChanged(state)

        hasSubscription = UserDefaults.INSTANCE.hasSubscription


        // Without a network, fall back to the locally stored subscription flag
        if ((!Utilities.isNetworkAvailable())) {
            // Offline with a stored subscription, this is reported as QUERY_INVENTORY_SUCCESS
            // without contacting the billing service.
            if (UserDefaults.INSTANCE.hasSubscription) {
                Utilities.logCrashlytics("network_unavailable_has_subscription")
                hasSubscription = true
                state = IABSTATE.QUERY_INVENTORY_SUCCESS
                iabOperationsListener?.get()?.iabStateChanged(state)
            } else {
                Utilities.logCrashlytics("network_unavailable_no_subscription")
                state = IABSTATE.NO_INTERNET
                iabOperationsListener?.get()?.iabStateChanged(state)
            }
        } else {
            // The billing connection is attempted only when a network is available.
            this.setup()
        }
    }

    /*
    ~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~
    ~-~-~-~-~-~-~-~-~-~-~-~ EXTERNAL FUNCTION DECLARATIONS ~-~-~-~-~-~-~-~-~-~-~-~-~
    ~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~
    */

    fun setIabOperationsListener(listener:IabOperationsListener) {
        // Replaces any previous listener; only a weak reference is kept.
        iabOperationsListener = WeakReference(listener)
    }

    /**
     * Connects asynchronously. On success it starts a product-details query, whose answer arrives
     * later in onSkuDetailsResponse, then reads owned subscriptions synchronously in the same
     * callback.
     */
    fun setup() {

        Utilities.logCrashlytics("start_billing_setup")
        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Utilities.logCrashlytics("billing_result_ok")
                    // Both product ids are requested in one query as subscription types.
                    val skuList: MutableList<String> = ArrayList()
                    skuList.add(Globals.monthlyIAB)
                    skuList.add(Globals.yearlyIAB)

                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.SUBS)

                    billingClient.querySkuDetailsAsync(params.build(), this@BillingManager)

                    val purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    if (purchaseResult.billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
                        Utilities.logCrashlytics("purchase_result_ok")
                        val purchases = purchaseResult.purchasesList
                        // Reset before the scan so a lapsed subscription clears the flag; for
                        // example, a list holding only a pending yearly purchase leaves it false.
                        hasSubscription = false
                        purchases?.forEach {
                            // Only the two known products in PURCHASED state count. Each match is
                            // also passed to handlePurchase for acknowledgement if needed.
                            if ((it.sku == Globals.monthlyIAB || it.sku == Globals.yearlyIAB)
                                && it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                handlePurchase(it)
                                hasSubscription = true
                                UserDefaults.INSTANCE.hasSubscription = true
                            }
                        }
                        // With no owned subscription, the stored flag, the scheduled alarm and the
                        // notifications setting are all turned off.
                        if (!hasSubscription) {
                            Utilities.logCrashlytics("cancelled_subscription")
                            UserDefaults.INSTANCE.hasSubscription = false
                            Utilities.cancelAlarm()
                            UserDefaults.INSTANCE.notificationsOn = false
                        }
                    }
                } else {
                    // A failed connection leaves hasSubscription at its stored value.
                    Utilities.logCrashlytics("billing_result_setup_failed")
                    state = IABSTATE.SETUP_FAILED
                    iabOperationsListener?.get()?.iabStateChanged(state)
                }
            }


            override fun onBillingServiceDisconnected() {
            }
        })
    }

    fun start() {

    }

    /*
    ~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~
    ~-~-~-~-~-~-~-~-~-~-~-~-~-~-~  IN APP BILLING GLOBAL DECLARATIONS ~-~-~-~-~-~-~-~
    ~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~
    */

    fun handlePurchase(purchase: Purchase) {
        // Acknowledges a purchased, unacknowledged subscription on the IO dispatcher. Other
        // purchase states and already acknowledged purchases are left alone.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                GlobalScope.launch (Dispatchers.IO) {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), acknowledgePurchaseResponseListener)
                }
            }
        }
    }

    /**
     * Phases reported through iabStateChanged.
     */
    enum class IABSTATE {
        NO_INTERNET,
        SETTING_UP,
        SETUP_FAILED,
        SETUP_SUCCESS,
        QUERYING_INVENTORY,
        QUERY_INVENTORY_FAILED,
        QUERY_INVENTORY_SUCCESS,
        PURCHASING,
        PURCHASE_FAILED,
        PURCHASE_SUCCESS,
        PURCHASE_CANCELLED
    }

    interface IabOperationsListener {
        fun iabStateChanged(state:IABSTATE)
    }

    /**
     * Receives the results of launchPurchaseFlow. With OK, every purchase goes through
     * handlePurchase. Any entry in PURCHASED state sets success and the subscription flag; a list
     * with none purchased, such as only pending ones, reports PURCHASING. An OK result with a null
     * list falls through to PURCHASE_FAILED.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null) {
            Utilities.logCrashlytics("purchases_updated_ok")
            purchases.forEach {
                handlePurchase(it)
            }
            if (purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                state = IABSTATE.PURCHASE_SUCCESS
                hasSubscription = true
                UserDefaults.INSTANCE.hasSubscription = true
            } else {
                state = IABSTATE.PURCHASING
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Utilities.logCrashlytics("purchases_updated_cancelled")
            state = IABSTATE.PURCHASE_CANCELLED
        } else {
            Utilities.logCrashlytics("purchases_updated_purchase_failed")
            state = IABSTATE.PURCHASE_FAILED
        }

        iabOperationsListener?.get()?.iabStateChanged(state)
    }

    /**
     * Caches each returned product by matching its id and ignores unknown ids. An OK result counts
     * as success even when the list is null or lacks a product; in that case the cached details
     * stay as they were.
     */
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetails: MutableList<SkuDetails>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (skuDetails != null) {
                for (skuDetail in skuDetails) {
                    if (skuDetail.sku == Globals.monthlyIAB) {
                        monthlySkuDetails = skuDetail
                    } else if (skuDetail.sku == Globals.yearlyIAB) {
                        yearlySkuDetails = skuDetail
                    }
                }
            }

            state = IABSTATE.QUERY_INVENTORY_SUCCESS
            iabOperationsListener?.get()?.iabStateChanged(state)
            Utilities.logCrashlytics("sku_detail_response_ok")
        } else {
            state = IABSTATE.QUERY_INVENTORY_FAILED
            iabOperationsListener?.get()?.iabStateChanged(state)
            Utilities.logCrashlytics("sku_detail_response_failed")
        }
    }

    /**
     * Any id other than the monthly one selects the yearly details. Without cached details nothing
     * is launched and no state changes; otherwise the outcome arrives in onPurchasesUpdated.
     */
    fun launchPurchaseFlow(sku:String) {
        Utilities.logCrashlytics("launch_purchase_flow")
        val skuDetails = if (sku == Globals.monthlyIAB) {
            monthlySkuDetails
        } else {
            yearlySkuDetails
        }

        if (skuDetails != null) {
            val billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build()

            billingClient.launchBillingFlow(Globals.activity, billingFlowParams)
        }
    }

    /**
     * Receives the result of acknowledgePurchase started in handlePurchase. State and flags are
     * not changed here.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        Log.e("", "")
    }

}
