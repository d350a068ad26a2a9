/*
 * Shows the root view that PaymentRnCacheViewManager preloaded and forwards resume, pause and back
 * to that shared host's instance manager. A static weak reference lets dismissPayment find the
 * open cashier. The delegate hears of appearing only on the first creation, and of disappearing
 * only when a cashier that got a view is finishing.
 */
package com.ralrano.rn.payment.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.ReactRootView
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.ralrano.rn.payment.api.AviaPaymentManager
import com.ralrano.rn.payment.cache.PaymentRnCacheViewManager
import java.lang.ref.WeakReference

/** The cashier: shows the preloaded cashier root view; its showing and closing go to the delegate. */
class PaymentRnActivity : AppCompatActivity(), DefaultHardwareBackBtnHandler {

    private var rootView: ReactRootView? = null

    private val instanceManager
        get() = PaymentRnCacheViewManager.getInstance().reactHost?.reactInstanceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = PaymentRnCacheViewManager.getInstance().takeRootView()
        // Without a preloaded view the cashier closes at once; rootView stays null, so onDestroy
        // reports no disappearance.
        if (view == null) {
            finish()
            return
        }
        view.visibility = View.VISIBLE
        setContentView(view)
        rootView = view
        // Weak, so the static field does not keep a destroyed cashier alive.
        currentRef = WeakReference(this)
        // Not again when the activity is recreated.
        if (savedInstanceState == null) AviaPaymentManager.delegate?.aviaPaymentControllerDidAppear()
    }

    override fun onResume() {
        super.onResume()
        instanceManager?.onHostResume(this, this)
    }

    override fun onPause() {
        super.onPause()
        instanceManager?.onHostPause(this)
    }

    /** Back goes to the page first, as in React Native activities. */
    override fun onBackPressed() {
        // With no host, the elvis falls back to finish.
        instanceManager?.onBackPressed() ?: invokeDefaultOnBackPressed()
    }

    override fun invokeDefaultOnBackPressed() = finish()

    override fun onDestroy() {
        super.onDestroy()
        rootView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // Guarded so that a newer cashier's reference survives an older cashier's late destroy.
        if (current === this) currentRef = null
        // isFinishing skips recreation, matching the appear guard in onCreate.
        if (rootView != null && isFinishing) AviaPaymentManager.delegate?.aviaPaymentControllerDidDisAppear()
    }

    companion object {
        private var currentRef: WeakReference<PaymentRnActivity>? = null

        /** The cashier on screen, if any. */
        internal val current: PaymentRnActivity?
            get() = currentRef?.get()
    }
}
