/*
 * Shared singleton state: the SDK name, mutable version strings and variant.
 */
package com.ralrano.rn.payment.helper

internal object VersionHelper {
    val SDK_NAME: String = "payment"

    var rnVersion: String = "2.2.0.3"

    var rnLastVersion: String = ""

    /**
     * ReactNative until some caller reassigns it.
     */
    var version: Version = Version.ReactNative

    internal enum class Version {
        ReactNative,

        Native,
    }
}
