package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

/** Учётка оператора платформы. */
@Serializable
data class PlatformAdmin(val id: String, val login: String, val name: String)
