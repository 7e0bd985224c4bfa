package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the JSON. The derived getters below have no backing
 * fields, so they are never serialized. Example: accrued 1000, paidOut 300 gives rest 700; toPay
 * 500 gives payable 500 and advanceCovered 200; monthBalance -50 gives debt 50 and advanceCovered
 * 0.
 */
@Serializable
data class ShiftEarning(
    val employeeId: String,
    val name: String,
    val orderCount: Int = 0,
    val revenue: Long = 0,
    val accrued: Long = 0,
    val isMember: Boolean = false,
    val paidOut: Long = 0,
    /** month | shift — график выплаты. */
    val payoutSchedule: String = "month",
    /** К получению. */
    val due: Long = 0,
    val takesCars: Boolean = true,
    /**
     * Баланс за месяц: ≥ 0 — переплата, < 0 — долг.
     * null — долг не учитывается.
     */
    val monthBalance: Long? = null,
    /**
     * Сколько сейчас к выдаче; null — к выдаче идёт остаток [rest].
     */
    val toPay: Long? = null,
    val trace: Trace? = null,
) {
    /**
     * Only the exact value "shift" counts; any other string is treated as a monthly payout.
     */
    val paysAfterShift: Boolean get() = payoutSchedule == "shift"

    /** Остаток: начислено за вычетом выданного, не меньше 0. */
    val rest: Long get() = (accrued - paidOut).coerceAtLeast(0)

    /** Выдача: [toPay], а если его нет — [rest]. */
    val payable: Long get() = toPay ?: rest

    /** Долг: модуль отрицательного [monthBalance], иначе 0. */
    val debt: Long get() = monthBalance?.takeIf { it < 0 }?.let { -it } ?: 0

    /** Разница между остатком и выдачей (не меньше 0); 0, если есть долг. */
    val advanceCovered: Long get() = if (debt > 0) 0 else (rest - payable).coerceAtLeast(0)
}
