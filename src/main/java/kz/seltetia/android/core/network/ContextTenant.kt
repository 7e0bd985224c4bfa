package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Карточка тенанта.
 */
@Serializable
data class ContextTenant(
    val id: String,
    val name: String,
    val city: String? = null,
    val plan: String? = null,
    val reviewsUrl: String? = null,
    val reviewsEnabled: Boolean = true,
    val startedOn: String? = null,
    @Serializable(with = InstantSerializer::class) val trialEndsAt: Instant? = null,
    @Serializable(with = InstantSerializer::class) val paidUntil: Instant? = null,
    val dayStart: Int = 0,
)
