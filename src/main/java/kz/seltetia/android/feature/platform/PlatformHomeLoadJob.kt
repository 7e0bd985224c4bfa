/*
 * Loads the platform home tenant list by handing the platform, view model and target state
 * straight to platformHomeScreenLoad.
 */
package kz.seltetia.android.feature.platform

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

internal suspend fun platformHomeLoadJob(
    platform: PlatformModel,
    model: AppViewModel,
    state: MutableState<Loadable<PlatformTenantList>>,
) {
    platformHomeScreenLoad(platform, model, state)
}
