package kz.seltetia.android.feature.platform

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

/**
 * Sends PATCH /tenants/{id}/active with true, wrapped by patchPlatformTenant together with
 * the busy, error and reload state.
 */
internal suspend fun platformTenantPatchAction(
    api: PlatformModel,
    tenant: PlatformTenant,
    reload: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<Loadable<PlatformTenant>>,
    app: AppViewModel,
) = patchPlatformTenant(reload, api, busy, error, app) { tenantActivePatchJob(api, tenant) }
