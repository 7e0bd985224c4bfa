/*
 * Serializable holder for an optional owner phone and platform note, both null by default.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

@Serializable
data class PlatformContactBody(
    val ownerPhone: String? = null,
    val platformNote: String? = null,
)
