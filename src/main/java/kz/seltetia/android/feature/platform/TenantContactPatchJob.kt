/*
 * Updates a tenant's contact: encodes the PlatformContactBody with the API's Json, PATCHes it to
 * /tenants/{id}/contact and returns the reply decoded as PlatformTenant.
 */
package kz.seltetia.android.feature.platform

import io.ktor.http.HttpMethod
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Only initial.id is read from initial.
 */
internal suspend fun tenantContactPatchJob(
    platform: PlatformModel,
    initial: PlatformTenant,
    body: PlatformContactBody,
): PlatformTenant {
    val txt =
        platform.api.sendText(
            HttpMethod.Patch,
            "/tenants/${initial.id}/contact",
            emptyMap(),
            platform.api.json.encodeToString(body),
        )
    return platform.api.json.decodeFromString<PlatformTenant>(txt)
}
