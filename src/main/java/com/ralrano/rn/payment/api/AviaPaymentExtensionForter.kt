/*
 * Extension functions on AviaPaymentManager that pass fraud signals straight to ForterSDK, without
 * touching the manager's state or the cashier page.
 */
package com.ralrano.rn.payment.api

import android.app.Application
import android.location.Location
import org.json.JSONObject
import q8.ForterAccountIdCallback
import q8.ForterSDK
import q8.TrackingAction

// Forter fraud signals, handed to the Forter SDK as they are.

fun AviaPaymentManager.startForter(application: Application, siteId: String, stage: String) =
    ForterSDK.start(application, siteId, stage)

/**
 * Despite the name, latitude, longitude and altitude all go over, in that order.
 */
fun AviaPaymentManager.forterUpdateLocationLatitude(location: Location) =
    ForterSDK.setLocation(location.latitude, location.longitude, location.altitude)

/**
 * The argument order flips here: the callback goes first, then the id.
 */
fun AviaPaymentManager.setForterAccountID(accountId: String, forterAccountIdCallback: ForterAccountIdCallback) =
    ForterSDK.setAccountId(forterAccountIdCallback, accountId)

fun AviaPaymentManager.setForterDidBecomeActive(application: Application) = ForterSDK.onAppActive(application)

fun AviaPaymentManager.trackAction(action: TrackingAction) = ForterSDK.trackAction(action, null)

fun AviaPaymentManager.trackAction(action: TrackingAction, summary: String?) = ForterSDK.trackAction(action, summary)

/**
 * The JSON summary goes over as its toString text.
 */
fun AviaPaymentManager.trackAction(action: TrackingAction, summary: JSONObject) =
    ForterSDK.trackAction(action, summary.toString())
