/*
 * Serializable list of shift templates with an optional server time.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ShiftTemplatesResponse(
    val items: List<ShiftTemplate> = emptyList(),
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
