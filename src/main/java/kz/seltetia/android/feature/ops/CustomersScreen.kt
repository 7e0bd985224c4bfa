package kz.seltetia.android.feature.ops

import kz.seltetia.android.core.model.BasisPoints
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.network.Customer
import kz.seltetia.android.core.network.DiscountType

// Builds the discount label shown for a customer.
fun discountText(customer: Customer): String =
    when (customer.discount) {
        // NONE yields an empty label, not null.
        DiscountType.NONE -> ""
        DiscountType.AMOUNT -> "Скидка ${MoneyText.format(customer.discountValue)}"
        // discountValue is rendered by BasisPoints here but by MoneyText for AMOUNT, so its unit
        // depends on the discount type.
        DiscountType.PERCENT -> "Скидка ${BasisPoints.format(customer.discountValue)}%"
        DiscountType.UNKNOWN -> "Скидка неизвестного типа"
    }
