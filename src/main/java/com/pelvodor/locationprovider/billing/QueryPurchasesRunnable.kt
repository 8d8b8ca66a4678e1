/*
 * Queries owned in-app items and, where the device supports them, owned subscriptions. It merges
 * both into one result and hands it to BillingManager.handleQueryResult; elapsed times and result
 * codes are only logged.
 */
package com.pelvodor.locationprovider.billing

import android.util.Log
import com.android.billingclient.api.BillingClient

internal class QueryPurchasesRunnable internal constructor(private val billingManager: BillingManager) :
    Runnable {

    override fun run() {
        val time = System.currentTimeMillis()
        // Both queries are synchronous calls, and elapsed times are measured from this point.
        val purchasesResult = billingManager.billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)

        Log.d(
            BillingManager.TAG,
            "Querying purchases elapsed time: ${System.currentTimeMillis() - time}ms"
        )

        // The subscription query runs even when the in-app query failed; only the in-app result's
        // code decides acceptance later.
        if (billingManager.isSubscriptionSupported()) {
            val subscriptionResult =
                billingManager.billingClient!!.queryPurchases(BillingClient.SkuType.SUBS)

            Log.d(
                BillingManager.TAG,
                "Querying purchases and subscriptions elapsed time: ${System.currentTimeMillis() - time}ms"
            )

            Log.d(BillingManager.TAG, "Querying subscriptions result code: ${subscriptionResult.responseCode}")

            if (subscriptionResult.responseCode == BillingClient.BillingResponse.OK) {
                // Subscriptions are appended to the in-app result's list, so the merged result
                // keeps the in-app response code. A failed in-app query is still rejected
                // downstream even when subscriptions succeeded.
                purchasesResult.purchasesList.addAll(subscriptionResult.purchasesList)
            } else {
                Log.e(
                    BillingManager.TAG,
                    "Got an error response trying to query subscription purchases"
                )
            }
        } else if (purchasesResult.responseCode == BillingClient.BillingResponse.OK) {
            Log.d(BillingManager.TAG, "Skipped subscription purchases query since they are not supported")
        } else {
            Log.w(BillingManager.TAG, "queryPurchases() got an error response code: ${purchasesResult.responseCode}")
        }
        // Runs for every outcome; handleQueryResult drops the result unless its code is OK.
        billingManager.handleQueryResult(purchasesResult)
    }
}
