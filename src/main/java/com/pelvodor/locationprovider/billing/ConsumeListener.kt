/*
 * Passes each consume result from the billing client to the manager's listener, putting the token
 * first and the response code second.
 */
package com.pelvodor.locationprovider.billing

import com.android.billingclient.api.ConsumeResponseListener

internal class ConsumeListener(private val billingManager: BillingManager) : ConsumeResponseListener {

    override fun onConsumeResponse(responseCode: Int, purchaseToken: String) {
        billingManager.listener.onConsumeFinished(purchaseToken, responseCode)
    }

}
