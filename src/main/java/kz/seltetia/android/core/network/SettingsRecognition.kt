/*
 * Recognition settings payload; absent JSON keys decode as disabled with zero usage and limit.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SettingsRecognition(
    val enabled: Boolean = false,
    val used: Int = 0,
    val limit: Int = 0,
)
