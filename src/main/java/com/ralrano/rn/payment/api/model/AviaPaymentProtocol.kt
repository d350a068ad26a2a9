package com.ralrano.rn.payment.api.model

/** The host's delegate: the cashier's showing and closing, and the page's reports. */
interface AviaPaymentProtocol {
    fun aviaPaymentControllerDidAppear()

    fun aviaPaymentControllerDidDisAppear()

    fun paymentDidClickCustomEvent(customEvent: String)

    fun paymentManagerDeposit(aviaPaymentInfo: AviaPaymentInfo?, aviaPaymentMainProduct: AviaPaymentMainProduct?)

    fun paymentManagerDidComplete(
        aviaPaymentInfo: AviaPaymentInfo?,
        aviaPaymentMainProduct: AviaPaymentMainProduct?,
        aviaException: AviaException?,
    )
}
