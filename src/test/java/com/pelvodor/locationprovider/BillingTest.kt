/*
 * Exercises BillingManager, DDKApp's purchase listener and SignatureVerifier under Robolectric,
 * using purchases built from minimal JSON. The tests queue work on the client and call idle to run
 * it before they check connectionState, queryState, the loaded purchase lists or log lines. A test
 * that sets the app's purchase fields clears them at its end.
 */
package com.pelvodor.locationprovider

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.pelvodor.locationprovider.TestApp.app
import com.pelvodor.locationprovider.TestApp.idle
import com.pelvodor.locationprovider.billing.BillingManager
import com.pelvodor.locationprovider.billing.SetupListener
import com.pelvodor.locationprovider.billing.SignatureVerifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** J12 billing through DDKApp's BillingManager and the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * Builds a Purchase whose JSON holds only the product id and a token derived from it, with an
     * empty signature.
     */
    private fun purchase(sku: String, token: String = "$sku-token") =
        Purchase("{\"productId\":\"$sku\",\"purchaseToken\":\"$token\"}", "")

    /**
     * Counts the log entries under the tag whose message contains the text, so a test can assert
     * that something happened exactly once.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).count { text in it.msg }

    @Test
    fun signatureVerifierAcceptsOnlyAMatchingSignature() {
        // A fresh 1024-bit key pair lets the test sign the JSON itself; java.util.Base64 gives the
        // same standard encoding that the verifier decodes.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val key = Base64.getEncoder().encodeToString(keys.public.encoded)
        val json = purchase("com.pelvodor.locationprovider.nmea.199m").originalJson
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(json.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        assertTrue(SignatureVerifier.verifyPurchase(key, json, signature))
        // One appended space changes the signed bytes, so the same signature no longer matches.
        assertFalse(SignatureVerifier.verifyPurchase(key, "$json ", signature))
        assertFalse(SignatureVerifier.verifyPurchase(key, json, "#"))
        // A key string that does not read as an X.509 key throws instead of returning false.
        assertThrows(IOException::class.java) { SignatureVerifier.verifyPurchase("BASE64_PUBLIC_KEY_PLACEHOLDER", json, signature) }
    }

    @Test
    fun startConnectsAndReportsOnlyVerifiedPurchases() {
        val loaded = mutableListOf<List<Purchase>>()
        val manager = BillingManager(app, object : BillingManager.BillingUpdatesListener {
            override fun onBillingReady() {}
            override fun onPurchasesLoaded(purchases: List<Purchase>) { loaded.add(purchases.toList()) }
            override fun onConsumeFinished(token: String, result: Int) {}
        })
        manager.billingClient!!.addTestPurchase(BillingClient.SkuType.SUBS, purchase("com.pelvodor.locationprovider.nmea.999y"))
        // Connecting happens only when the main looper runs, so the state is still 0 before idle.
        assertEquals(0, manager.connectionState)
        idle()
        assertEquals(1, manager.connectionState)
        // After connecting, exactly one load arrives and it is empty: the purchase added above is
        // not reported.
        assertEquals(listOf(emptyList<Purchase>()), loaded)
        assertEquals(1, manager.queryState())

        // A query result with code 6 and no purchases triggers no further load.
        manager.handleQueryResult(Purchase.PurchasesResult(6, mutableListOf()))
        assertEquals(1, loaded.size)

        // Simulates the service dropping; refresh then reconnects and runs a second query.
        SetupListener(manager, null).onBillingServiceDisconnected()
        assertEquals(0, manager.connectionState)
        manager.refresh()
        idle()
        assertEquals(1, manager.connectionState)
        assertEquals(2, manager.queryState())
    }

    @Test
    fun appListenerLogsPremiumConsumesGasOnceAndRecordsTheSubscription() {
        idle()
        val gas = purchase("com.pelvodor.locationprovider.gas")
        val subscription = purchase("com.pelvodor.locationprovider.nmea.199m")
        app.billingManager.billingClient!!.addTestPurchase(BillingClient.SkuType.INAPP, gas)
        // gas appears twice and premium once, to check that each is acted on only once.
        app.billingManager.listener.onPurchasesLoaded(listOf(purchase("com.pelvodor.locationprovider.premium"), gas, gas, subscription))
        idle()
        assertEquals(1, logged("DDKApp", "You are Premium!"))
        assertEquals(1, logged("DDKApp", "Consumption finished. Purchase token: ${gas.purchaseToken}, result: 0"))
        assertSame(subscription, app.lastPurchase)
        assertEquals(subscription.sku, app.subscribedSku)
        app.lastPurchase = null
        app.subscribedSku = null
    }

    @Test
    fun purchaseFlowEndsUnpaidAndResultsAreLogged() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(2, app.billingManager.queryState()) // the start's query and onResume's refresh
        app.billingManager.launchPurchaseFlow(main, "com.pelvodor.locationprovider.nmea.199m", "subs")
        idle()
        assertEquals(1, logged("BillingManager", "user cancelled the purchase flow"))
        app.billingManager.onPurchasesUpdated(3, null)
        assertEquals(1, logged("BillingManager", "got unknown resultCode: 3"))
        assertEquals(null, app.lastPurchase)
    }
}
