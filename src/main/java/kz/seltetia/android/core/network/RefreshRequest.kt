/*
 * Carries a refresh token as a serializable request body.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
