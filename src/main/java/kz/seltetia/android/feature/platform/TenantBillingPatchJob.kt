/*
 * Sends the given PlatformBillingBody as JSON in a PATCH to /tenants/{id}/billing and decodes the
 * response text into the updated PlatformTenant.
 */
package kz.seltetia.android.feature.platform

import io.ktor.http.HttpMethod
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal suspend fun tenantBillingPatchJob(
    platform: PlatformModel,
    initial: PlatformTenant,
    body: PlatformBillingBody,
): PlatformTenant {
    val txt =
        platform.api.sendText(
            HttpMethod.Patch,
            "/tenants/${initial.id}/billing",
            emptyMap(),
            platform.api.json.encodeToString(body),
        )
    // A reply that does not decode as PlatformTenant throws to the caller.
    return platform.api.json.decodeFromString<PlatformTenant>(txt)
}
