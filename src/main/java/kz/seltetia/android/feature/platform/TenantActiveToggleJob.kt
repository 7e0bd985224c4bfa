package kz.seltetia.android.feature.platform

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

/**
 * Runs the active PATCH through patchPlatformTenant, which receives the busy flag, screen
 * state, model and change callback.
 */
internal suspend fun tenantActiveToggleJob(
    onChanged: () -> Unit,
    platform: PlatformModel,
    initial: PlatformTenant,
    isBusy: MutableState<Boolean>,
    state: MutableState<Loadable<PlatformTenant>>,
    model: AppViewModel,
) {
    patchPlatformTenant(onChanged, platform, isBusy, state, model) {
        // The lambda only performs the request.
        kz.seltetia.android.feature.platform.tenantActivePatchJob(platform, initial)
    }
}
