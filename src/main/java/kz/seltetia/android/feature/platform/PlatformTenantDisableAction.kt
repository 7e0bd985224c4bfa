package kz.seltetia.android.feature.platform

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

/**
 * Same wrapper as platformTenantPatchAction, but the request inside sets active to false through
 * tenantDisablePatchJob.
 */
internal suspend fun platformTenantDisableAction(
    api: PlatformModel,
    tenant: PlatformTenant,
    reload: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<Loadable<PlatformTenant>>,
    app: AppViewModel,
) = patchPlatformTenant(reload, api, busy, error, app) { tenantDisablePatchJob(api, tenant) }
