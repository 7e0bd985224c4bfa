/*
 * Serializable payment note attached to a staff record; only text is required.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffPayment(
    val text: String,
    val source: String? = null,
    val since: String? = null,
)
