/*
 * Serializable record of expected versus actual shift totals for cash, Kaspi and card; actual
 * amounts default to null, while expected amounts and diff default to zero.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShiftReconciliation(
    val cashExpected: Long = 0,
    val cashActual: Long? = null,
    val kaspiExpected: Long = 0,
    val kaspiActual: Long? = null,
    val cardExpected: Long = 0,
    val cardActual: Long? = null,
    val diff: Long = 0,
    val comment: String? = null
)
