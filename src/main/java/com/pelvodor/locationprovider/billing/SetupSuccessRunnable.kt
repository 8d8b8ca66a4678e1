/*
 * Runs after a successful setup: it tells the listener billing is ready, then queries purchases
 * over the now-ready connection.
 */
package com.pelvodor.locationprovider.billing

import android.util.Log

internal class SetupSuccessRunnable(private val billingManager: BillingManager) : Runnable {

    override fun run() {
        billingManager.listener.onBillingReady()
        Log.d(BillingManager.TAG, "Setup successful. Querying inventory.")
        billingManager.queryPurchases()
    }

}
