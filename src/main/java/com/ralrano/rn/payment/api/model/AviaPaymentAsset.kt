package com.ralrano.rn.payment.api.model

/** One amount line of a product or a payment (amount, tax, bonus, balance ...). */
class AviaPaymentAsset {
    internal var type: AviaPaymentAssetType? = null
    var value: Double = 0.0
}
