/*
 * Reloads the owner home screen after a selection by delegating to loadOwnerHomeScreen.
 */
package kz.seltetia.android.feature.home

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

/**
 * Has the same body as reloadOwnerHomeScreen, so both entry points currently run an identical
 * load.
 */
internal suspend fun reloadOwnerHomeScreenAfterSelect(
    day: String,
    model: AppViewModel,
    startedOn: String?,
    selectedWeek: MutableState<String?>,
    state: MutableState<Loadable<OwnerSummary>>,
    dayStart: Int,
) = loadOwnerHomeScreen(day, model, startedOn, selectedWeek, state, dayStart)
