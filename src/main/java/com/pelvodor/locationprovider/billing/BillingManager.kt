/*
 * Wraps a Play Billing client. Construction builds the client and connects; once setup succeeds,
 * the listener is told billing is ready and owned in-app items and subscriptions are queried. Each
 * public operation is packaged as a Runnable and given to runWhenReady, which runs it at once when
 * setup is complete and otherwise reconnects and runs it from the setup callback. Query results
 * and purchase-flow updates both pass through onPurchasesUpdated, which keeps only purchases whose
 * signatures verify and reports the whole collected list to the listener.
 */
package com.pelvodor.locationprovider.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import java.io.IOException

class BillingManager(private val context: Context, internal val listener: BillingUpdatesListener) : PurchasesUpdatedListener {

    /**
     * Set once in init; the runnables and listeners in this package reach the client through this
     * field and unwrap it with !!.
     */
    internal var billingClient: BillingClient? = null

    /**
     * SetupListener sets this to true when setup returns OK and back to false on disconnect.
     * runWhenReady reads it to choose between running now and reconnecting.
     */
    internal var setupComplete = false
    /**
     * Holds tokens already handed to consume and is created on first use. A token stays in the set
     * after its consume finishes, so this instance never schedules the same token twice.
     */
    private var consumingTokens: MutableSet<String>? = null

    /**
     * Verified purchases collected across callbacks. The list is cleared before each successful
     * query result is applied, while purchase-flow updates only append to it.
     */
    private val purchases: MutableList<Purchase> = ArrayList()

    /**
     * Last setup response code written by SetupListener, including failures, or UNSET_RESPONSE
     * before any setup has finished.
     */
    var responseCode = UNSET_RESPONSE

    /**
     * The organisation id that the correction server gave at registration.
     */
    var fingerprint: String? = null

    /**
     * 1 while the billing client is set up, 0 otherwise.
     */
    val connectionState: Int
        get() = if (setupComplete) 1 else 0

    /**
     * Successful purchase queries so far.
     */
    private var queryCount = 0

    interface BillingUpdatesListener {

        fun onBillingReady()
        fun onPurchasesLoaded(purchases: List<Purchase>)

        fun onConsumeFinished(token: String, result: Int)
    }

    /**
     * Any feature response other than OK, such as FEATURE_NOT_SUPPORTED, is logged and reported as
     * false.
     */
    fun isSubscriptionSupported(): Boolean {
        val responseCode = billingClient!!.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (responseCode != BillingClient.BillingResponse.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: $responseCode")
        }
        return responseCode == BillingClient.BillingResponse.OK
    }
    /**
     * Runs the inventory query now or after reconnecting; its result reaches handleQueryResult.
     */
    fun queryPurchases() {
        runWhenReady(QueryPurchasesRunnable(this))
    }

    /**
     * 0 until purchases were first queried successfully.
     */
    fun queryState() = queryCount

    fun refresh() = queryPurchases()

    /**
     * Connects again, then reports and queries the purchases as after construction.
     */
    fun init() = startConnection(SetupSuccessRunnable(this))

    /**
     * When setup is not complete, the runnable goes to startConnection and runs only if that setup
     * returns OK; on any other response it is dropped without being retried.
     */
    private fun runWhenReady(runnable: Runnable) {
        if (setupComplete) {
            runnable.run()
        } else {
            startConnection(runnable)
        }
    }

    /**
     * Called by the billing client after a purchase flow and by handleQueryResult with a query's
     * purchase list.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        when (responseCode) {
            BillingClient.BillingResponse.OK -> {
                // With OK, the list is expected to be non-null; each purchase is verified and
                // appended.
                for (purchase in purchases!!) {
                    handlePurchase(purchase)
                }
                // The listener receives the full accumulated list, not just the purchases in this
                // update.
                listener.onPurchasesLoaded(this.purchases)
            }
            BillingClient.BillingResponse.USER_CANCELED ->
                // Handle an error caused by a user cancelling the purchase flow.
                Log.d(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
            else ->
                // Handle any other error codes.
                Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: $responseCode")
        }
    }
    fun launchPurchaseFlow(activity: Activity, skuId: String, billingType: String) {
        launchPurchaseFlowWithOldSkus(activity, skuId, null, billingType)
    }

    fun launchPurchaseFlowWithOldSkus(
        activity: Activity, skuId: String, oldSkus: ArrayList<String>?, billingType: String) {
        runWhenReady(LaunchPurchaseRunnable(this, oldSkus, skuId, billingType, activity))
    }
    /**
     * A duplicate token returns before anything is scheduled. ConsumeListener later passes the
     * token and response code to the listener's onConsumeFinished.
     */
    fun consumePurchase(purchaseToken: String) {
        if (consumingTokens == null) {
            consumingTokens = HashSet()
        } else if (consumingTokens!!.contains(purchaseToken)) {
            Log.d(TAG, "Token was already scheduled to be consumed - skipping...")
            return
        }
        consumingTokens!!.add(purchaseToken)

        val onConsumeListener = ConsumeListener(this)

        runWhenReady(ConsumeRunnable(this, purchaseToken, onConsumeListener))
    }

    /**
     * A purchase whose original JSON and signature fail verification is logged and not stored, so
     * the listener never sees it.
     */
    private fun handlePurchase(purchase: Purchase) {
        val signedData = purchase.originalJson
        val signature = purchase.signature
        if (!isSignatureValid(signedData, signature)) {
            Log.d(TAG, "Got a purchase: $purchase; but signature is bad. Skipping...")
            return
        }

        Log.d(TAG, "Got a verified purchase: $purchase")

        purchases.add(purchase)
    }

    /**
     * A missing client or any non-OK code leaves both the stored purchases and queryCount
     * unchanged.
     */
    internal fun handleQueryResult(result: Purchase.PurchasesResult) {
        if (billingClient == null || result.responseCode != BillingClient.BillingResponse.OK) {
            Log.w(TAG, "Billing client was null or result code (${result.responseCode}) was bad - quitting")
            return
        }

        Log.d(TAG, "Query inventory was successful.")
        // Counts the successful query for queryState, then clears the stored list first. As a
        // result, the query's purchases, minus any that fail verification, become the complete
        // set.
        queryCount++

        purchases.clear()

        onPurchasesUpdated(BillingClient.BillingResponse.OK, result.purchasesList)
    }
    /**
     * Each call registers a new SetupListener, which records setupComplete and responseCode and
     * runs executeOnSuccess only after an OK setup; a null runnable means nothing extra runs.
     */
    fun startConnection(executeOnSuccess: Runnable?) {

        billingClient!!.startConnection(SetupListener(this, executeOnSuccess))
    }

    /**
     * An IOException thrown during verification counts as an invalid signature.
     */
    private fun isSignatureValid(signedData: String, signature: String): Boolean {
        return try {
            SignatureVerifier.verifyPurchase(PUBLIC_KEY, signedData, signature)
        } catch (e: IOException) {
            Log.e(TAG, "Got an exception trying to validate a purchase: $e")
            false
        }
    }
    /**
     * Runs after the property initializers above, so the purchase list and other fields exist
     * before any callback. The client is given this instance as its purchases listener.
     */
    init {

        Log.d(TAG, "Creating Billing client.")
        billingClient = BillingClient.newBuilder(context).setListener(this).build()

        Log.d(TAG, "Starting setup.")

        // Start setup; SetupSuccessRunnable runs once setup has finished successfully.
        startConnection(SetupSuccessRunnable(this))
    }

    companion object {
        /**
         * Kept in responseCode until the first setup response arrives.
         */
        internal const val UNSET_RESPONSE = -1
        internal const val TAG = "BillingManager"

        // Public key used to verify purchase signatures
        internal const val PUBLIC_KEY = "BASE64_PUBLIC_KEY_PLACEHOLDER"
    }
}
