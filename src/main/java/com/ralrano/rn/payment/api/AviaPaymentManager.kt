package com.ralrano.rn.payment.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactRootView
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ralrano.rn.payment.api.model.AviaException
import com.ralrano.rn.payment.api.model.AviaPaymentConfig
import com.ralrano.rn.payment.api.model.AviaPaymentMainProduct
import com.ralrano.rn.payment.api.model.AviaPaymentProtocol
import com.ralrano.rn.payment.api.model.AviaPaymentRequest
import com.ralrano.rn.payment.cache.PaymentRnCacheViewManager
import com.ralrano.rn.payment.helper.VersionHelper
import com.ralrano.rn.payment.ui.PaymentRnActivity
import org.json.JSONObject

/**
 * The payment SDK. It hands the cashier page what it needs (params, see [send]) and opens and
 * closes the cashier; the page's reports reach the delegate through the page module.
 */
object AviaPaymentManager {
    private const val SDK_VERSION = "1.0.0"

    /** Event the cashier page listens to; its payload is the JSON string {"type", "data"}. */
    const val PAGE_EVENT = "onAviaPaymentMessage"

    private var config: AviaPaymentConfig? = null

    /** Latest value of each kind sent to the page, read by the page when it mounts. */
    private val params = JSONObject()

    internal val delegate: AviaPaymentProtocol?
        get() = config?.delegate

    @Suppress("UNUSED_PARAMETER")
    @Throws(AviaException::class)
    fun start(context: Context, config: AviaPaymentConfig) {
        if (config.appID.isBlank() || config.accessKey.isBlank() || config.secretKey.isBlank()) {
            throw AviaException(AviaException.INVALID_CONFIG, "appID, accessKey and secretKey are required")
        }
        this.config = config
        send("config", JSONObject()
            .put("appID", config.appID)
            .put("sourceFlag", config.sourceFlag)
            .put("environment", config.environment.value)
            .put("logMode", config.logMode.value)
            .put("accessKey", config.accessKey)
            .put("secretKey", config.secretKey))
        send("userToken", config.userToken)
    }

    fun getVersion(): String = SDK_VERSION

    fun getBundleVersion(): String = VersionHelper.rnVersion

    fun updateUserToken(userToken: String?) {
        config?.userToken = userToken ?: ""
        send("userToken", userToken)
    }

    fun presentPayment(activity: Activity, product: AviaPaymentMainProduct, paymentRequest: AviaPaymentRequest) {
        checkStarted()
        val cache = PaymentRnCacheViewManager.getInstance()
        // A host app that did not preload gets its cashier view here.
        if (!cache.hasHost()) cache.preLoadView(activity, { ReactRootView(activity) }, null)
        send("present", JSONObject()
            .put("product", JSONObject(product.toJson()))
            .put("request", JSONObject(paymentRequest.toJson())))
        activity.startActivity(Intent(activity, PaymentRnActivity::class.java))
    }

    @Suppress("UNUSED_PARAMETER")
    fun requestPayment(context: Context, accountInfo: JSONObject) {
        checkStarted()
        send("requestPayment", accountInfo)
    }

    fun dismissPayment() {
        PaymentRnActivity.current?.finish()
    }

    /** Keeps the value for the page's getPaymentParams and emits it to a running page. */
    internal fun send(type: String, data: Any?) {
        val message = synchronized(params) {
            params.put(type, data ?: JSONObject.NULL)
            JSONObject().put("type", type).put("data", data ?: JSONObject.NULL).toString()
        }
        val context = PaymentRnCacheViewManager.getInstance().currentReactContext() ?: return
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(PAGE_EVENT, message)
    }

    internal fun params(): String = synchronized(params) { params.toString() }

    private fun checkStarted() {
        if (config == null) throw AviaException(AviaException.NOT_STARTED, "payment SDK is not started")
    }
}
