/*
 * Refreshes the shift screen in two sequential steps: loadShifts fills the passed state holders,
 * then syncReminders runs with the context and the shift state, starting only after the load
 * returns.
 */
package kz.seltetia.android.feature.ops

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.ShiftWindowsResponse
import kz.seltetia.android.core.network.ShiftsResponse

/**
 * Loads the shift-screen data, then syncs the shift reminders with the freshly loaded state.
 */
internal suspend fun loadAndSyncReminders(
    model: AppViewModel,
    state: MutableState<Loadable<ShiftsResponse>>,
    ownerTemplates: MutableState<List<ShiftTemplate>>,
    windowsDay: MutableState<LocalDate>,
    windows: MutableState<ShiftWindowsResponse?>,
    context: Context,
) {
    loadShifts(model, state, ownerTemplates, windowsDay, windows)
    // Passing the same state holder lets the reminder sync read whatever the load just left in it.
    syncReminders(model, context, state)
}
