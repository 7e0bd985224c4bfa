/*
 * Bundles a tenant id and a user id into one serializable value.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SyncScope(
    val tenantId: String,
    val userId: String,
)
