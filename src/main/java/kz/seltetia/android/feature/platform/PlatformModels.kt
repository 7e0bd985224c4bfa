package kz.seltetia.android.feature.platform

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Serializable
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.network.InstantSerializer

/** Пара токенов оператора платформы и сам оператор. */
@Serializable
data class PlatformTokenBundle(
    val accessToken: String,
    val refreshToken: String,
    val admin: PlatformAdmin,
    @Serializable(with = InstantSerializer::class) val accessExpiresAt: Instant? = null,
)

/** Сводка по всем мойкам платформы. */
@Serializable
data class PlatformSummary(
    val total: Int = 0,
    val paying: Int = 0,
    val trial: Int = 0,
    val mrr: Long = 0,
    val collectedThisMonth: Long = 0,
    val atRisk: Long = 0,
    val leaving: Int = 0,
    val needsCall: Int = 0,
    val inTrash: Int = 0,
)

/** Ответ GET /tenants: мойки и сводка. */
@Serializable
data class PlatformTenantList(
    val items: List<PlatformTenant> = emptyList(),
    val summary: PlatformSummary = PlatformSummary(),
)

/** Тариф продления: [id] уходит в PlatformBillingBody.plan, [price] — целые тенге. */
data class PlatformTariff(val id: String, val title: String, val months: Int, val price: Long)

object PlatformTariffs {
    val ALL: List<PlatformTariff> = listOf(
        PlatformTariff("month", "Месяц", 1, 15_000),
        PlatformTariff("half_year", "Полгода", 6, 80_000),
        PlatformTariff("year", "Год", 12, 150_000),
    )

    /** Новая дата «оплачено до»: от сегодня или от текущей оплаты, если она дальше, плюс [months]. */
    fun extended(paidUntil: Instant?, months: Int): LocalDate {
        val today = BusinessDate.today()
        val from = paidUntil?.let { BusinessDate.businessDay(it) }?.takeIf { it.isAfter(today) } ?: today
        return from.plusMonths(months.toLong())
    }
}
