/*
 * Reloads the owner home screen by delegating directly to loadOwnerHomeScreen.
 */
package kz.seltetia.android.feature.home

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

/**
 * Adds no logic of its own: every argument, including both MutableState holders, is passed through
 * in the same order.
 */
internal suspend fun reloadOwnerHomeScreen(
    day: String,
    model: AppViewModel,
    startedOn: String?,
    selectedWeek: MutableState<String?>,
    state: MutableState<Loadable<OwnerSummary>>,
    dayStart: Int,
) = loadOwnerHomeScreen(day, model, startedOn, selectedWeek, state, dayStart)
