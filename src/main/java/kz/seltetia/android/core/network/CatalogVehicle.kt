package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Fields other than plate have defaults, so a JSON object carrying only the plate still decodes;
 * absent fields take those defaults.
 */
@Serializable
data class CatalogVehicle(
    val plate: String,
    val brand: String? = null,
    val classId: String? = null,
    val visits: Int = 0,
    /** Last total for this plate; 0 by default. */
    val lastTotal: Long = 0,
    /** Ids of the plate's last services; empty by default. */
    val lastServiceIds: List<String> = emptyList(),
    val customerPhone: String? = null,
)
