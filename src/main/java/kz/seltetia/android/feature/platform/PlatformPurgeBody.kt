/*
 * Serializable payload whose only field is the wash name.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

@Serializable
data class PlatformPurgeBody(val washName: String)
