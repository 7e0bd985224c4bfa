/*
 * Serializable list of Location items with an optional server Instant that decodes to null when
 * absent.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class LocationsResponse(
    val items: List<Location>,
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
