/*
 * Serializable record of a shift's id, its opening instant and optional closing instant.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * closedAt defaults to null, so input lacking it still decodes.
 */
@Serializable
data class ShiftWindowShift(
    val id: String,
    @Serializable(with = InstantSerializer::class)
    val openedAt: Instant,
    @Serializable(with = InstantSerializer::class)
    val closedAt: Instant? = null,
)
