/*
 * Serializable body carrying one Long amount, which has no default, so decoding requires it.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AmountBody(val amount: Long)
