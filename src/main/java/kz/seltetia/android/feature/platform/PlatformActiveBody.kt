package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

/**
 * Request body that switches a tenant active or inactive; [reason] is optional.
 */
@Serializable
data class PlatformActiveBody(
	val isActive: Boolean,
	val reason: String? = null,
)
