package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Price of a service for a given class. */
@Serializable
data class CatalogPrice(
    val serviceId: String,
    val classId: String,
    val price: Long,
)
