/*
 * Serializable response with a scope and an executeAfter Instant, both Instant fields converted
 * through InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountResponse(
    val scope: String,
    @Serializable(with = InstantSerializer::class) val executeAfter: Instant,
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
)
