package kz.seltetia.android.feature.platform

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

internal suspend fun platformPurgedLoadJob(
    platform: PlatformModel,
    model: AppViewModel,
    state: MutableState<Loadable<PurgedTenantList>>,
) {
    // Delegates to loadPurgedTenants, which fills the given state with the purged tenant list.
    loadPurgedTenants(platform, model, state)
}
