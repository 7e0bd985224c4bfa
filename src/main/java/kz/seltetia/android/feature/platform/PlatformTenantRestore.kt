package kz.seltetia.android.feature.platform

import io.ktor.http.HttpMethod

// Takes the tenant back out of the trash.
internal suspend fun PlatformModel.restoreFromTrash(tenant: PlatformTenant): PlatformTenant {
    val path = "/tenants/${tenant.id}/trash"
    val json = api.json
    // Restoring uses DELETE on the same trash path that moveToTrash POSTs to; the method alone
    // picks the direction.
    val text = api.sendText(HttpMethod.Delete, path, emptyMap(), null)
    return json.decodeFromString(PlatformTenant.serializer(), text)
}
