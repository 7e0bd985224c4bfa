package kz.seltetia.android.core.model

/** Вид скидки: без скидки, суммой или процентом. */
enum class TazaDiscountKind { NONE, AMOUNT, PERCENT }
