/*
 * Always sends active = true, so it can only activate; the tenant is PATCHed at
 * /tenants/{id}/active and the reply text is decoded as the updated PlatformTenant.
 */
package kz.seltetia.android.feature.platform

import io.ktor.http.HttpMethod
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal suspend fun tenantActivePatchJob(
    platform: PlatformModel,
    initial: PlatformTenant,
): PlatformTenant {
    val txt =
        platform.api.sendText(
            HttpMethod.Patch,
            "/tenants/${initial.id}/active",
            emptyMap(),
            platform.api.json.encodeToString(PlatformActiveBody(true)),
        )
    return platform.api.json.decodeFromString<PlatformTenant>(txt)
}
