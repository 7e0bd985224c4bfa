/*
 * Serializable staff role with its pay schemes.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Only id and name must be present when decoding; absent flags default to active and not taking
 * cars.
 */
@Serializable
data class StaffRole(
    val id: String,
    val name: String,
    val takesCars: Boolean = false,
    val isActive: Boolean = true,
    val schemes: List<PayScheme> = emptyList(),
)
