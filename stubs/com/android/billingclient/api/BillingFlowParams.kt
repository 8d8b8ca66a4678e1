/* Stand-in for Google Play billing 1.x's BillingFlowParams (not served): what to buy. */
package com.android.billingclient.api

class BillingFlowParams private constructor(val sku: String?, val skuType: String?, val oldSkus: ArrayList<String>?) {

    class Builder internal constructor() {
        private var sku: String? = null
        private var skuType: String? = null
        private var oldSkus: ArrayList<String>? = null

        fun setSku(sku: String) = apply { this.sku = sku }
        fun setType(type: String) = apply { skuType = type }
        fun setOldSkus(oldSkus: ArrayList<String>?) = apply { this.oldSkus = oldSkus }
        fun build() = BillingFlowParams(sku, skuType, oldSkus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
