/*
 * Response with an optional worker link and server time. Each is null when absent, and the time is
 * parsed through InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class WorkerLinkResponse(
    val workerLink: String? = null,
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
