/*
 * Serializable record of a Long price for one serviceId and classId pair; all three fields are
 * required.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PriceBody(
    val serviceId: String,
    val classId: String,
    val price: Long,
)
