/*
 * Posts with no body to the tenant's verify path and returns the reply decoded as a tenant.
 */
package kz.seltetia.android.feature.platform

import io.ktor.http.HttpMethod

internal suspend fun PlatformModel.verify(tenant: PlatformTenant): PlatformTenant {
    val path = "/tenants/${tenant.id}/verify"
    val json = api.json
    val text = api.sendText(HttpMethod.Post, path, emptyMap(), null)
    return json.decodeFromString(PlatformTenant.serializer(), text)
}
