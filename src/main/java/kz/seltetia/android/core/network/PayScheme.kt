package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Схема оплаты; проценты в basis points. */
@Serializable
data class PayScheme(
    val id: String,
    val validFrom: String,
    val salary: Long = 0,
    val shiftPay: Long = 0,
    val shiftPayByTemplate: Map<String, Long> = emptyMap(),
    val percentBp: Int = 0,
    val shiftPercentBp: Int = 0,
    val bonuses: List<BonusRule> = emptyList(),
)
