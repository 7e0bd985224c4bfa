/*
 * Serializable body pairing a token with a device id.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Callers may omit environment and platform.
 */
@Serializable
data class PushDeviceBody(
    val token: String,
    val deviceId: String,
    val environment: String = "production",
    val platform: String = "android",
)
