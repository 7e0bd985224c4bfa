package kz.seltetia.android.feature.platform

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

/**
 * Sends PATCH /tenants/{id}/active with true, wrapped by platformTenantScreenPatch together with
 * the busy, error and reload state.
 */
internal suspend fun platformTenantPatchAction(
    api: PlatformModel,
    tenant: PlatformTenant,
    reload: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<Loadable<PlatformTenant>>,
    app: AppViewModel,
) = platformTenantScreenPatch(
    model = app,
    reload = reload,
    error = error,
    busy = busy,
    api = api,
) { api.api.send<PlatformActiveBody, PlatformTenant>("/tenants/${tenant.id}/active", method = HttpMethod.Patch, body = PlatformActiveBody(true)) }
