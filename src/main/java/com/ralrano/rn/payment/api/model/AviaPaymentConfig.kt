/*
 * Plain mutable holder. AviaPaymentManager.start checks the three keys, sends every field but
 * delegate to the page and keeps the object for its delegate; updateUserToken rewrites userToken
 * later.
 */
package com.ralrano.rn.payment.api.model

import com.ralrano.rn.payment.api.enums.AviaPaymentEnvironment
import com.ralrano.rn.payment.api.enums.AviaPaymentLogMode

/** What start needs: appID, accessKey and secretKey are required. */
class AviaPaymentConfig {
    var appID: String = ""
    var userToken: String = ""
    var sourceFlag: String = ""
    var environment: AviaPaymentEnvironment = AviaPaymentEnvironment.AviaPaymentEnvironmentProd
    var logMode: AviaPaymentLogMode = AviaPaymentLogMode.RELEASE
    var delegate: AviaPaymentProtocol? = null
    var accessKey: String = ""
    var secretKey: String = ""
}
