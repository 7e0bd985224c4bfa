/*
 * Holds a mutation reply's ok flag, which is true when absent, and an optional server timestamp.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class MutationResponse(
    val ok: Boolean = true,
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null
)
