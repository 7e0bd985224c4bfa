/*
 * Combines a tenant id and a user id into one lowercase, hyphen-joined storage key.
 */
package kz.seltetia.android.core.model

import java.util.UUID

data class ScopedIdentity(
    val tenantId: UUID,
    val userId: UUID,
) {
    val storageKey: String get() = "${tenantId.toString().lowercase()}-${userId.toString().lowercase()}"
}
