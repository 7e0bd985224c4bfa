/*
 * Pairs a client UUID with a rejection reason; neither field has a default.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RejectedOrder(val clientUuid: String, val reason: String)
