package com.pelvodor.locationprovider

import android.app.Application
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.pelvodor.locationprovider.billing.BillingManager

class DDKApp : Application() {
    lateinit var billingManager: BillingManager
    var lastPurchase: Purchase? = null
    var subscribedSku: String? = null
    /** Service level that the correction server offers, 0 without a subscription. */
    var operatingMode = 0

    override fun onCreate() {
        super.onCreate()

        // billingManager is lateinit. A listener callback that reads it before this assignment
        // finishes throws UninitializedPropertyAccessException.
        billingManager = BillingManager(this, BillingListener())
    }

    inner class BillingListener : BillingManager.BillingUpdatesListener {
        override fun onBillingReady() {
            /*
             * Make sure there's no outstanding purchases.
             */
            if (billingManager.responseCode == BillingClient.BillingResponse.OK) {
                // Purchases are queried only when the billing response code is OK.
                billingManager.queryPurchases()
            }
        }

        override fun onPurchasesLoaded(purchases: List<Purchase>) {
            // Purchases with any other SKU are ignored.
            for (p: Purchase in purchases) {
                when(p.sku) {
                    "com.pelvodor.locationprovider.premium" -> {
                        // Premium is only logged here, and nothing is stored for it.
                        Log.d(TAG, "You are Premium! Congratulations!!!")
                    }
                    "com.pelvodor.locationprovider.gas" -> {
                        Log.d(TAG, "We have gas. Consuming it.")
                        // Consuming gas lets it be bought again.
                        billingManager.consumePurchase(p.purchaseToken)
                    }
                    "com.pelvodor.locationprovider.nmea.999y", "com.pelvodor.locationprovider.nmea.199m" -> {
                        // If both subscription SKUs are present, the later one in the list wins.
                        lastPurchase = p
                        subscribedSku = p.sku
                    }
                }
            }
        }

        override fun onConsumeFinished(token: String, result: Int) {
            Log.d(TAG, "Consumption finished. Purchase token: $token, result: $result")

            // Note: We know this is the gas SKU, because it's the only one we consume, so we don't
            // check if token corresponds to the gas.
            Log.d(TAG, "End consumption flow.")
        }
    }

    companion object {
        private val TAG = DDKApp::class.java.simpleName
    }
}
