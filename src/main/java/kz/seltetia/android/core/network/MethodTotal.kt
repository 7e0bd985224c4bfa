/*
 * Serializable named total whose amount and orderCount fall back to zero when absent from decoded
 * input.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class MethodTotal(
    val id: String,
    val name: String,
    val amount: Long = 0,
    val orderCount: Int = 0,
)
