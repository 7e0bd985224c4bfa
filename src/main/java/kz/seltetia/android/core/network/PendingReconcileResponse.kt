/*
 * Decoded reply with an optional pending reconcile and a server time; each is null when its field
 * is missing or null.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class PendingReconcileResponse(
    val pending: PendingReconcile? = null,
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
