/*
 * Extension functions on AviaPaymentManager that call RiskifiedBeacon's methods with their
 * arguments unchanged and keep no state of their own; the cashier page is not involved.
 */
package com.ralrano.rn.payment.api

import android.content.Context
import com.riskified.android.RiskifiedBeacon

// Riskified fraud beacon, handed what it is given.

fun AviaPaymentManager.startRiskifiedBeacon(context: Context, shopDomain: String, sessionToken: String, isSandbox: Boolean) =
    RiskifiedBeacon.startBeacon(context, shopDomain, sessionToken, isSandbox)

fun AviaPaymentManager.updateRiskifiedSessionToken(sessionToken: String) = RiskifiedBeacon.updateSessionToken(sessionToken)

fun AviaPaymentManager.syncLogRequest(eventName: String) = RiskifiedBeacon.logRequest(eventName)
