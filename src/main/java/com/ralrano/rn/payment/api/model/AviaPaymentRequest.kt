package com.ralrano.rn.payment.api.model

import com.ralrano.rn.payment.utils.GsonUtil

/** Where and why the cashier is opened, read from the game's JSON; extra is passed on as is. */
class AviaPaymentRequest {
    var requestId: String? = null
    var scene: String? = null
    var extra: Map<String, Any?>? = null

    fun toJson(): String = GsonUtil.toJson(this)
}
