/*
 * Serializable device record with a required string id and name.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

@Serializable
data class PlatformDevice(val id: String, val name: String)
