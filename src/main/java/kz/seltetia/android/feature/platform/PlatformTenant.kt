package kz.seltetia.android.feature.platform

import java.time.Instant
import kotlinx.serialization.Serializable
import kz.seltetia.android.core.network.InstantSerializer

/**
 * Тенант платформы.
 *
 * Все поля, кроме id, name и createdAt, имеют значения по умолчанию,
 * поэтому в payload их может не быть.
 */
@Serializable
data class PlatformTenant(
    val id: String,
    val name: String,
    val city: String? = null,
    val plan: String = "start",
    val status: PlatformStatus = PlatformStatus.Trial,
    val isActive: Boolean = true,
    val daysLeft: Int? = null,
    @Serializable(with = InstantSerializer::class) val paidUntil: Instant? = null,
    @Serializable(with = InstantSerializer::class) val trialEndsAt: Instant? = null,
    @Serializable(with = InstantSerializer::class) val phoneVerifiedAt: Instant? = null,
    val phoneVerifiedVia: String? = null,
    @Serializable(with = InstantSerializer::class) val trashedAt: Instant? = null,
    val trashedReason: String? = null,
    val inTrash: Boolean = false,
    @Serializable(with = InstantSerializer::class) val purgeAfter: Instant? = null,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    val ownerName: String? = null,
    val ownerLogin: String? = null,
    val ownerPhone: String? = null,
    val platformNote: String? = null,
    val userCount: Int = 0,
    val ordersLast7: Int = 0,
    val ordersLast30: Int = 0,
    @Serializable(with = InstantSerializer::class) val lastOrderAt: Instant? = null,
    val daysSilent: Int? = null,
    val hasPricing: Boolean = false,
    val hasEmployees: Boolean = false,
    val hasTelegram: Boolean = false,
    val needsCall: Boolean = false,
    @Serializable(with = InstantSerializer::class) val lastSeenAt: Instant? = null,
    val daysAway: Int? = null,
    val deletionInDays: Int? = null,
    @Serializable(with = InstantSerializer::class) val lastClosedPeriodEnd: Instant? = null,
    val churn: List<PlatformChurn> = emptyList(),
    val isLeaving: Boolean = false,
    val audit: List<PlatformAuditEntry>? = null,
    val payments: List<PlatformPayment>? = null,
    val paymentCount: Int? = null,
    @Serializable(with = InstantSerializer::class) val firstPaidAt: Instant? = null,
    /** Сумма всех оплат. */
    val paidTotal: Long? = null,
)
