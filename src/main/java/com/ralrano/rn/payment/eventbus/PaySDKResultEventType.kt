/*
 * Two result kinds, ERROR and CANCEL, with no attached integer codes.
 */
package com.ralrano.rn.payment.eventbus

internal enum class PaySDKResultEventType {
    ERROR,
    CANCEL,
}
