/*
 * Hands PaymentReactHost a new PaymentModule for each React context it builds, which is how the
 * cashier page reaches AviaPaymentManager and the delegate.
 */
package com.ralrano.rn.payment.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The cashier page's native module; no views. */
class PaymentPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PaymentModule(reactContext))
}
