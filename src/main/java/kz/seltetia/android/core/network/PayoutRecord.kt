package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Одна запись выплаты. [comment] — необязательное примечание. [receivedAt] — когда деньги
 * реально пришли, если известно.
 */
@Serializable
data class PayoutRecord(
    val id: String,
    val kind: String,
    val date: String,
    val amount: Long = 0,
    val comment: String? = null,
    val receivedAt: @Serializable(with = InstantSerializer::class) java.time.Instant? = null,
) {
    /** Человеческое название типа записи. */
    val kindTitle: String
        get() = when (kind) {
            "salary" -> "Зарплата"
            "advance" -> "Аванс"
            "shift_payout" -> "За смену"
            "repayment" -> "Вернул долг"
            else -> "Выдача"
        }
}
