/*
 * Serializable wash record; only orderId and performedOn are required, others default to null if
 * absent.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CarWash(
    val orderId: String,
    val plate: String? = null,
    val brand: String? = null,
    val className: String? = null,
    val performedOn: String,
    val durationMs: Int? = null,
)
