package kz.seltetia.android.feature.platform

import io.ktor.http.HttpMethod

/**
 * PATCHes the tenant's active flag to false and returns the tenant decoded from the reply.
 */
internal suspend fun platformTenantLoad(api: PlatformModel, tenant: PlatformTenant): PlatformTenant =
    api.api.send("/tenants/${tenant.id}/active", method = HttpMethod.Patch, body = PlatformActiveBody(false))
