package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.ShiftWindowsResponse
import kz.seltetia.android.core.network.ShiftsResponse

/**
 * Reload is the same call as the first load, loadShifts with the same states. Refreshing
 * therefore rebuilds shifts, owner templates and the windows for windowsDay together.
 */
internal suspend fun shiftScreenReload(
    model: AppViewModel,
    state: MutableState<Loadable<ShiftsResponse>>,
    ownerTemplates: MutableState<List<ShiftTemplate>>,
    windowsDay: MutableState<LocalDate>,
    windows: MutableState<ShiftWindowsResponse?>,
) = loadShifts(model, state, ownerTemplates, windowsDay, windows)
