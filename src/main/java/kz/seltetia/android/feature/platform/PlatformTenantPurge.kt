/*
 * Purges a tenant by posting the typed confirmation to its purge path and decoding the reply. On
 * success it calls onChanged, then onBack, and then shows a success banner with the purged
 * tenant's name. On failure it shows an error banner only when message(error) returns text.
 */
package kz.seltetia.android.feature.platform

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone

internal suspend fun PlatformModel.purge(
    tenant: PlatformTenant,
    purgeConfirmation: MutableState<String>,
    model: AppViewModel,
    onChanged: () -> Unit,
    onBack: () -> Unit,
) {
    // Both the request and the decode sit inside runCatching, so either kind of failure reaches
    // onFailure.
    runCatching {
        val path = "/tenants/${tenant.id}/purge"
        // The typed confirmation is sent trimmed, as the button's check compares it; the server
        // decides whether it matches.
        val body = PlatformPurgeBody(purgeConfirmation.value.trim())
        val json = api.json
        val text = api.sendText(
            HttpMethod.Post,
            path,
            emptyMap(),
            api.json.encodeToString(PlatformPurgeBody.serializer(), body),
        )
        json.decodeFromString(PurgedTenant.serializer(), text)
    }.onSuccess { response ->
        onChanged()
        onBack()
        // The name comes from the server's reply, not from the tenant that was passed in.
        model.show(
            "Мойка «${response.name}» удалена. Остались название и телефон владельца",
            BannerTone.SUCCESS,
        )
    }.onFailure { error ->
        message(error)?.let { model.show(it, BannerTone.ERROR) }
    }
}
