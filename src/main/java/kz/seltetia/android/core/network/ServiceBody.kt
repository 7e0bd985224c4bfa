/*
 * Serializable service payload where name and priceType are required, while id and note default to
 * null.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ServiceBody(
    val id: String? = null,
    val name: String,
    val priceType: String,
    val note: String? = null,
)
