/*
 * Serializable request body that carries a period as two required strings, from and to.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PeriodBody(val from: String, val to: String)
