/*
 * Serializable customer payload where only name is required; every other field defaults to null,
 * so callers can leave it out.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerBody(
    val id: String? = null,
    val name: String,
    val phone: String? = null,
    val notes: String? = null,
    val discountType: String? = null,
    val discountValue: Int? = null,
)
