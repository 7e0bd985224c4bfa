/*
 * Serializable named entry; when decoded input omits them, sort becomes 0 and isActive becomes
 * true.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PricingClass(
    val id: String,
    val name: String,
    val sort: Int = 0,
    val isActive: Boolean = true,
)
