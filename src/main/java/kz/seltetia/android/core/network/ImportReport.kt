/*
 * Serializable value holding nine integer counts and a list of ImportCheck entries.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding input that omits a field yields zero or an empty
 * list.
 */
@Serializable
data class ImportReport(
    val classes: Int = 0,
    val services: Int = 0,
    val prices: Int = 0,
    val employees: Int = 0,
    val vehicles: Int = 0,
    val orders: Int = 0,
    val advances: Int = 0,
    val expenses: Int = 0,
    val manualTotals: Int = 0,
    val checks: List<ImportCheck> = emptyList(),
)
