/*
 * PATCHes false to the tenant's active path and returns the resulting PlatformTenant.
 */
package kz.seltetia.android.feature.platform

internal suspend fun tenantDisablePatchJob(api: PlatformModel, tenant: PlatformTenant): PlatformTenant =
    api.api.patch<PlatformActiveBody, PlatformTenant>("/tenants/${tenant.id}/active", PlatformActiveBody(false))
