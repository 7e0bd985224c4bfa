/*
 * Decodes a response object whose only field is the admin record.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

@Serializable
data class PlatformMeResponse(val admin: PlatformAdmin)
