/*
 * A deferred launch of the purchase screen for one SKU and billing type. BillingManager runs it
 * once the client is set up.
 */
package com.pelvodor.locationprovider.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingFlowParams

internal class LaunchPurchaseRunnable(
    private val billingManager: BillingManager,
    private val oldSkus: ArrayList<String>?,
    private val skuId: String,
    private val billingType: String,
    private val activity: Activity
) :
    Runnable {

    override fun run() {
        Log.d(
            BillingManager.TAG,
            "Launching in-app purchase flow. Replace old SKU? ${oldSkus != null}"
        )
        // A null oldSkus list means a plain purchase; a non-null list asks to replace those SKUs,
        // as the log line above reports.
        val purchaseParams = BillingFlowParams.newBuilder()
            .setSku(skuId)
            .setType(billingType)
            .setOldSkus(oldSkus)
            .build()
        billingManager.billingClient!!.launchBillingFlow(activity, purchaseParams)
    }
}
