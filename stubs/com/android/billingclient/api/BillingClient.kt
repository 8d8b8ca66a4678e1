/*
 * Stand-in for Google Play billing 1.x (not served). There is no store here: the connection
 * succeeds, nothing can be paid, and the client owns only the purchases that a test's own call
 * to addTestPurchase gives it. Answers reach their listeners on the main looper, as the real
 * library's do.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener!!)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val owned = mutableMapOf<String, MutableList<Purchase>>()

    fun startConnection(stateListener: BillingClientStateListener) {
        mainHandler.post { stateListener.onBillingSetupFinished(BillingResponse.OK) }
    }

    /**
     * Every feature is reported as supported here, whereas the real client can answer
     * FEATURE_NOT_SUPPORTED.
     */
    fun isFeatureSupported(feature: String): Int = BillingResponse.OK

    fun queryPurchases(skuType: String) =
            Purchase.PurchasesResult(BillingResponse.OK, owned[skuType].orEmpty().toMutableList())

    /** Nothing can be paid here: the flow ends as if the user had cancelled it. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        Log.d("BillingClient", "Purchase flow for ${params.sku} (${params.skuType}): nothing can be paid here")
        mainHandler.post { listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null) }
        return BillingResponse.OK
    }

    fun consumeAsync(purchaseToken: String, consumeListener: ConsumeResponseListener) {
        val consumed = owned.values.any { list -> list.removeAll { it.purchaseToken == purchaseToken } }
        val responseCode = if (consumed) BillingResponse.OK else BillingResponse.ITEM_NOT_OWNED
        mainHandler.post { consumeListener.onConsumeResponse(responseCode, purchaseToken) }
    }

    /** For tests only: the client owns this purchase from now on. */
    fun addTestPurchase(skuType: String, purchase: Purchase) {
        owned.getOrPut(skuType) { mutableListOf() }.add(purchase)
    }

    companion object {
        /**
         * The context is ignored here, while the real builder needs it to reach the Play Store
         * service.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
