/*
 * Serializable body holding actual cash, Kaspi and card amounts with a nullable comment.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShiftReconcileBody(
    val cashActual: Long,
    val kaspiActual: Long,
    val cardActual: Long,
    val comment: String?,
)
