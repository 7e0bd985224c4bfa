/*
 * Serializable body holding a single nullable templateId string.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShiftOpenBody(
    val templateId: String?,
)
