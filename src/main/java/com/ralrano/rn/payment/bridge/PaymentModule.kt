package com.ralrano.rn.payment.bridge

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.ralrano.rn.payment.api.AviaPaymentManager
import com.ralrano.rn.payment.api.model.AviaException
import com.ralrano.rn.payment.api.model.AviaPaymentInfo
import com.ralrano.rn.payment.api.model.AviaPaymentMainProduct
import com.ralrano.rn.payment.utils.GsonUtil
import org.json.JSONObject

/**
 * What the cashier page calls (NativeModules.AviaPaymentModule): its params, and its reports,
 * which go to the delegate as they are. Info and product arrive as JSON strings.
 */
class PaymentModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AviaPaymentModule"

    /** Everything the SDK has sent the page so far, as one JSON string keyed by type. */
    @ReactMethod
    fun getPaymentParams(promise: Promise) = promise.resolve(AviaPaymentManager.params())

    @ReactMethod
    fun paymentDeposit(paymentInfo: String?, product: String?) {
        AviaPaymentManager.delegate?.paymentManagerDeposit(info(paymentInfo), product(product))
    }

    /** error, for a failed payment: JSON {"code", "message"}. */
    @ReactMethod
    fun paymentDidComplete(paymentInfo: String?, product: String?, error: String?) {
        val exception = error?.let { JSONObject(it) }?.let { AviaException(it.optInt("code"), it.optString("message")) }
        AviaPaymentManager.delegate?.paymentManagerDidComplete(info(paymentInfo), product(product), exception)
    }

    @ReactMethod
    fun paymentDidClickCustomEvent(customEvent: String) {
        AviaPaymentManager.delegate?.paymentDidClickCustomEvent(customEvent)
    }

    @ReactMethod
    fun dismissPayment() = UiThreadUtil.runOnUiThread { AviaPaymentManager.dismissPayment() }

    private fun info(json: String?) = json?.let { GsonUtil.fromJson(it, AviaPaymentInfo::class.java) }

    private fun product(json: String?) = json?.let { GsonUtil.fromJson(it, AviaPaymentMainProduct::class.java) }
}
