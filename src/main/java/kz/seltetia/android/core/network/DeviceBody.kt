/*
 * Serializable payload pairing a device id string with a name string.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceBody(
    val id: String,
    val name: String,
)
