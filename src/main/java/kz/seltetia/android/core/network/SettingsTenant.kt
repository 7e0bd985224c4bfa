package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Tenant для экрана настроек.
 */
@Serializable
data class SettingsTenant(
    val id: String,
    val name: String,
    val city: String? = null,
    val plan: String? = null,
    val telegramConnected: Boolean? = null,
    val reviewsUrl: String? = null,
    val reviewsEnabled: Boolean = true,
    @Serializable(with = InstantSerializer::class)
    val trialEndsAt: Instant? = null,
    @Serializable(with = InstantSerializer::class)
    val paidUntil: Instant? = null,
    val adminSeesFinance: Boolean = false,
    val adminManagesStaff: Boolean = false,
    val adminCanExport: Boolean = false,
    val payFreePromo: Boolean? = null,
    val payRewash: Boolean? = null,
    val dayStart: Int? = null,
    val suggestedDayStart: Int? = null,
)
