/*
 * Serializable record holding a user's id, tenant id, name and role as plain strings.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UserIdentity(val id: String, val tenantId: String, val name: String, val role: String)
