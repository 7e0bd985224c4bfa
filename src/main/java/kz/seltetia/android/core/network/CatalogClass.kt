/*
 * Serializable record pairing an id and name with an ordering value.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CatalogClass(
    val id: String,
    val name: String,
    val sort: Int = 0,
)
