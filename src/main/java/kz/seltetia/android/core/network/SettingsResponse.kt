/*
 * Decodes the settings payload; only tenant is required, other sections fall back to defaults, and
 * serverTime goes through InstantSerializer, null when absent.
 */
package kz.seltetia.android.core.network

import java.time.Instant

import kotlinx.serialization.Serializable

@Serializable
data class SettingsResponse(
    val tenant: SettingsTenant,
    val billing: SettingsBilling = SettingsBilling(),
    val recurringCount: Int = 0,
    val recognition: SettingsRecognition = SettingsRecognition(),
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
