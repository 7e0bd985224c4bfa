/*
 * Holds the bootstrap payload: version and catalog are required, while serverTime is read through
 * InstantSerializer and is null when absent.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class BootstrapResponse(
    val version: String,
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
    val catalog: Catalog,
)
