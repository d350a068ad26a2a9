/*
 * Assigns each asset kind a fixed integer code from 0 to 6 via IntValueEnum.
 */
package com.ralrano.rn.payment.api.model

import androidx.annotation.Keep
import com.ralrano.rn.payment.api.enums.IntEnumTypeAdapterFactory

/**
 * Kept from shrinking or renaming.
 */
@Keep
internal enum class AviaPaymentAssetType(
    override val value: Int,
) : IntEnumTypeAdapterFactory.IntValueEnum {
    NONE(value = 0),
    AMOUNT(value = 1),
    TAX(value = 2),
    BONUS(value = 3),
    GIFT(value = 4),
    CURRENT_BALANCE(value = 5),
    NEW_BALANCE(value = 6);
}
