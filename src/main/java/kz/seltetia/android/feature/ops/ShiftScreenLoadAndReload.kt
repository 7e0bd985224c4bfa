package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.ShiftWindowsResponse
import kz.seltetia.android.core.network.ShiftsResponse

/** Loads the shift-screen data, then reloads the app bootstrap. */
internal suspend fun loadAndReload(
    model: AppViewModel,
    state: MutableState<Loadable<ShiftsResponse>>,
    ownerTemplates: MutableState<List<ShiftTemplate>>,
    windowsDay: MutableState<LocalDate>,
    windows: MutableState<ShiftWindowsResponse?>,
) {
    // Shift data is loaded before the bootstrap reload, so the screen state is filled first. The
    // reload starts only after loadShifts returns, and both run in this coroutine.
    loadShifts(model, state, ownerTemplates, windowsDay, windows)
    model.reloadBootstrap()
}
