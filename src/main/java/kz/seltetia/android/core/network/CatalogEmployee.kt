/*
 * Serializable employee record holding only an id and a name.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CatalogEmployee(
    val id: String,
    val name: String,
)
