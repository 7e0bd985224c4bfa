package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Биллинг-флаги.
 */
@Serializable
data class ContextBilling(
    /** Чтение разрешено. */
    val canRead: Boolean,
    /** Изменения в данных разрешены. */
    val canWrite: Boolean,
    /** Причина текущего состояния биллинга. */
    val reason: String,
    /** Сколько дней осталось в trial. */
    val trialDaysLeft: Int? = null,
    /** Когда данные будут удалены автоматически. */
    @Serializable(with = InstantSerializer::class)
    val dataPurgeAt: Instant? = null,
)
