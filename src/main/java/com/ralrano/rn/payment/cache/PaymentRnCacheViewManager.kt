package com.ralrano.rn.payment.cache

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactContext
import com.facebook.soloader.SoLoader

/** Keeps the cashier's RN host and root view, started ahead so the cashier opens at once. */
class PaymentRnCacheViewManager private constructor() {

    fun interface ReactViewFactory {
        fun createView(): ReactRootView
    }

    var reactHost: PaymentReactHost? = null
        private set
    private var rootView: ReactRootView? = null

    fun preLoadView(activity: Activity, viewFactory: ReactViewFactory, initialProperties: Bundle?) {
        SoLoader.init(activity, false)
        val host = PaymentReactHost(activity.application)
        val view = viewFactory.createView()
        view.startReactApplication(host.reactInstanceManager, "payment", initialProperties)
        reactHost = host
        rootView = view
    }

    fun hasHost(): Boolean = rootView != null

    /** The root view, taken out of its parent (the preload container or a closed cashier). */
    fun takeRootView(): ReactRootView? = rootView?.also { (it.parent as? ViewGroup)?.removeView(it) }

    /** Null until the page's React context is active. */
    fun currentReactContext(): ReactContext? = reactHost?.takeIf { it.hasInstance() }
        ?.reactInstanceManager?.currentReactContext?.takeIf { it.hasActiveCatalystInstance() }

    companion object {
        private val instance = PaymentRnCacheViewManager()

        @JvmStatic
        fun getInstance(): PaymentRnCacheViewManager = instance
    }
}
