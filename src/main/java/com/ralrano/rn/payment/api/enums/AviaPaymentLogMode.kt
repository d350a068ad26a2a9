package com.ralrano.rn.payment.api.enums

/** Log level of the cashier; the values are the game's logMode codes. */
enum class AviaPaymentLogMode(
    override val value: Int,
) : IntEnumTypeAdapterFactory.IntValueEnum {
    RELEASE(value = 0),
    DEBUG(value = 1),
}
