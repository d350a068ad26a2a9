package com.ralrano.rn.payment.api.model

/** A payment SDK error: a refused call, or the cashier's reported failure. */
class AviaException(val code: Int, message: String) : Exception(message) {
    companion object {
        const val INVALID_CONFIG = 1001
        const val NOT_STARTED = 1002
    }
}
