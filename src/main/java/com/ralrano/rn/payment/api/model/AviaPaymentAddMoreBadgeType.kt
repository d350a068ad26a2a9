/*
 * Gives each badge kind a fixed integer code, exposed as value through the IntValueEnum interface.
 */
package com.ralrano.rn.payment.api.model

import androidx.annotation.Keep
import com.ralrano.rn.payment.api.enums.IntEnumTypeAdapterFactory

@Keep
internal enum class AviaPaymentAddMoreBadgeType(
    override val value: Int,
) : IntEnumTypeAdapterFactory.IntValueEnum {
    None(value = 0),
    BestOffer(value = 1),
    Popular(value = 2),
}
