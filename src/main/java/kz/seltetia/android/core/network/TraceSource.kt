package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Source entity reference: entity type, id and optional `at`. */
@Serializable
data class TraceSource(
    val entity: String,
    val id: String,
    val at: String? = null,
)
