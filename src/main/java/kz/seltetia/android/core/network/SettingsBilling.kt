/*
 * Serializable billing access state, with dataPurgeAt converted through InstantSerializer when
 * encoded or decoded.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input fall back to full read and write access, with reason active.
 */
@Serializable
data class SettingsBilling(
    val canRead: Boolean = true,
    val canWrite: Boolean = true,
    val reason: String = "active",
    val trialDaysLeft: Int? = null,
    @Serializable(with = InstantSerializer::class) val dataPurgeAt: Instant? = null,
)
