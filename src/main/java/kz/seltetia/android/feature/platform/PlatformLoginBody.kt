/*
 * Login request body with credentials and a PlatformDevice, encoded by kotlinx.serialization.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

@Serializable
data class PlatformLoginBody(val login: String, val password: String, val device: PlatformDevice)
