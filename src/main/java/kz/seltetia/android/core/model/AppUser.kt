/*
 * A user within a tenant, whose scope pairs the tenant id with the user id.
 */
package kz.seltetia.android.core.model

import java.util.UUID

data class AppUser(
    val id: UUID,
    val tenantId: UUID,
    val name: String,
    val role: UserRole
) {
    val scope: ScopedIdentity get() = ScopedIdentity(tenantId, id)
}
