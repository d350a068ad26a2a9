package com.ralrano.rn.payment.api.model

import com.ralrano.rn.payment.utils.GsonUtil

/** The product the cashier sells, read from the game's JSON. */
class AviaPaymentMainProduct {
    var productId: String? = null
    var price: Double = 0.0
    var currency: String? = null
    internal var badgeType: AviaPaymentAddMoreBadgeType? = null
    var assets: List<AviaPaymentAsset>? = null

    fun toJson(): String = GsonUtil.toJson(this)
}
