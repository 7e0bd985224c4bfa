package kz.seltetia.android.core.network

import kz.seltetia.android.core.model.ScopedIdentity
import kz.seltetia.android.core.model.toUuidOrNull

/**
 * Tenant/user UUIDs from the server. Fails closed: if either id is not a valid UUID,
 * no identity is built and null is returned.
 */
fun TokenBundle.scope(): ScopedIdentity? {
    // Tenant is checked first, so a bad tenant id returns null before the user id is parsed.
    val tenant = user.tenantId.toUuidOrNull() ?: return null
    val userId = user.id.toUuidOrNull() ?: return null
    // Both ids are valid UUIDs by here, so the identity is never partial.
    return ScopedIdentity(tenantId = tenant, userId = userId)
}
