/*
 * Posts with no body to the tenant's trash path and returns the reply decoded as the updated
 * tenant.
 */
package kz.seltetia.android.feature.platform

import io.ktor.http.HttpMethod

// Moves the tenant into the trash.
internal suspend fun PlatformModel.moveToTrash(tenant: PlatformTenant): PlatformTenant {
    val path = "/tenants/${tenant.id}/trash"
    val json = api.json
    val text = api.sendText(HttpMethod.Post, path, emptyMap(), null)
    return json.decodeFromString(PlatformTenant.serializer(), text)
}
