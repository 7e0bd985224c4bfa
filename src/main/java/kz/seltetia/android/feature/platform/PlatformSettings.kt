/*
 * Carries optional payment details, null by default, as a serializable value.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

@Serializable
data class PlatformSettings(val paymentDetails: String? = null)
