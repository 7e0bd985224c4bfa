package kz.seltetia.android.feature.platform

import io.ktor.http.HttpMethod

internal suspend fun PlatformModel.verify(tenant: PlatformTenant): PlatformTenant {
    val client = api
    val path = "/tenants/${tenant.id}/verify"
    val json = client.json
    // No body is sent; the returned tenant reflects its state after verification.
    val text = client.sendText(HttpMethod.Post, path, emptyMap(), null)
    return json.decodeFromString(PlatformTenant.serializer(), text)
}
