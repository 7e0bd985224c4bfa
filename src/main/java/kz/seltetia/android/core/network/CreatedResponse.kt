/*
 * Serializable result of a create call: the new id, plus an optional server time decoded with
 * InstantSerializer that defaults to null.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CreatedResponse(
    val id: String,
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
)
