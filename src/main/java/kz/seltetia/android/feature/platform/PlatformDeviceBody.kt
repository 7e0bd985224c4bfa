/*
 * Serializable body of three required strings: token, device id and environment.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

@Serializable
data class PlatformDeviceBody(val token: String, val deviceId: String, val environment: String)
