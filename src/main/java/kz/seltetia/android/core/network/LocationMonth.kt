/*
 * Serializable holder for a single revenue amount stored as a Long.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class LocationMonth(val revenue: Long)
