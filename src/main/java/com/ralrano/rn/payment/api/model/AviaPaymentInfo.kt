package com.ralrano.rn.payment.api.model

import com.ralrano.rn.payment.utils.GsonUtil

/** A payment as the cashier page reports it. */
class AviaPaymentInfo {
    var orderId: String? = null
    var amount: Double = 0.0
    var currency: String? = null
    var assets: List<AviaPaymentAsset>? = null

    fun toJson(): String = GsonUtil.toJson(this)
}
