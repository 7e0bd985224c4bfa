/*
 * Wraps one refresh token string in a kotlinx-serializable data class.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

/**
 * The serialized key is the property name, refreshToken.
 */
@Serializable
data class PlatformRefreshBody(val refreshToken: String)
