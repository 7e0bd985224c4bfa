/*
 * Serializable record of a created invite; both timestamps are read and written through
 * InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * expiresAt must be present, but serverTime can be missing and then decodes as null.
 */
@Serializable
data class CreatedInvite(
    val id: String,
    val code: String,
    val url: String,
    @Serializable(with = InstantSerializer::class) val expiresAt: Instant,
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
