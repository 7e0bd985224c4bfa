/*
 * Login payload pairing login and password with a DeviceBody, serializable through
 * kotlinx.serialization.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val login: String,
    val password: String,
    val device: DeviceBody,
)
