package com.ralrano.rn.payment.cache

import android.app.Application
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.ralrano.rn.payment.bridge.PaymentPackage

/** The RN host of the cashier page: the packaged cashier bundle with the payment package. */
class PaymentReactHost(application: Application) : ReactNativeHost(application) {
    override fun getUseDeveloperSupport(): Boolean = false

    override fun getPackages(): List<ReactPackage> = listOf(PaymentPackage())

    override fun getBundleAssetName(): String = "payment.android.bundle"
}
