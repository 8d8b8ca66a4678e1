/*
 * Receives the billing client's connection events and records them in BillingManager. An OK setup
 * marks the manager ready and runs the pending action, while a disconnect marks it not ready so
 * the next request reconnects first.
 */
package com.pelvodor.locationprovider.billing

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener

class SetupListener internal constructor(
    private val billingManager: BillingManager,
    private val onSetupComplete: Runnable?
) : BillingClientStateListener {

    override fun onBillingSetupFinished(responseCode: Int) {
        Log.d(BillingManager.TAG, "Setup finished. Response code: $responseCode")

        if (responseCode == BillingClient.BillingResponse.OK) {
            billingManager.setupComplete = true
            onSetupComplete?.run()
        }
        billingManager.responseCode = responseCode
    }

    override fun onBillingServiceDisconnected() {
        billingManager.setupComplete = false
    }

}
