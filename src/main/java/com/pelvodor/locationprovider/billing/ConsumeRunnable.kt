/*
 * Holds one purchase token and starts its asynchronous consume when run, with the result going to
 * the given listener. BillingManager runs it only once setup is complete.
 */
package com.pelvodor.locationprovider.billing

import com.android.billingclient.api.ConsumeResponseListener

internal class ConsumeRunnable(
    private val billingManager: BillingManager,
    private val purchaseToken: String,
    private val consumeListener: ConsumeResponseListener
) : Runnable {

    override fun run() {
        billingManager.billingClient!!.consumeAsync(purchaseToken, consumeListener)
    }

}
