package com.ralrano.rn.payment.api

/** Colour theme of the cashier page; reaches the page by name. */
enum class AviaPaymentTheme {
    LIGHT,
    DARK,
}
