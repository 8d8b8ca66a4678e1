/* Stand-in for Google Play billing 1.x's Purchase (not served): the signed purchase JSON. */
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    val sku: String get() = JSONObject(originalJson).optString("productId")
    val purchaseToken: String get() = JSONObject(originalJson).optString("purchaseToken")

    class PurchasesResult(val responseCode: Int, val purchasesList: MutableList<Purchase>)

    override fun toString() = "Purchase. Json: $originalJson"
}
