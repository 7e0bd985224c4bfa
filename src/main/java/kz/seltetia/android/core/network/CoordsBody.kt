/*
 * Request body with a latitude and longitude, both as doubles.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CoordsBody(val latitude: Double, val longitude: Double)
