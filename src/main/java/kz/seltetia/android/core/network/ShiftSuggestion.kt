/*
 * Serializable record pairing a shift template id with a business date string.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShiftSuggestion(
    val templateId: String,
    val businessDate: String,
)
