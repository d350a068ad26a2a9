package com.ralrano.rn.payment.api.enums

/** Payment server environment; the values are the game's paymentMode codes. */
enum class AviaPaymentEnvironment(
    override val value: Int,
) : IntEnumTypeAdapterFactory.IntValueEnum {
    AviaPaymentEnvironmentSandbox(value = 1),
    AviaPaymentEnvironmentStaging(value = 2),
    AviaPaymentEnvironmentProd(value = 3),
}
