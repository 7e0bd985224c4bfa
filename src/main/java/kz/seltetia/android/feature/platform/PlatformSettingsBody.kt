/*
 * Serializable holder of optional payment details; a missing value decodes to null.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

@Serializable
data class PlatformSettingsBody(val paymentDetails: String? = null)
