/*
 * Serializable user record whose id, name and role are all required, non-null strings.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ContextUser(
    val id: String,
    val name: String,
    val role: String,
)
