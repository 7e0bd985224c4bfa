/*
 * Wraps one invite string so kotlinx.serialization can encode it as a request object.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class InvitePreviewRequest(val invite: String)
