/*
 * Refreshes the shift screen in three sequential suspend steps: reload shifts into the given state
 * holders, sync reminders from that state, then reload the app bootstrap.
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

internal suspend fun reloadShifts(
    model: AppViewModel,
    state: MutableState<Loadable<ShiftsResponse>>,
    ownerTemplates: MutableState<List<ShiftTemplate>>,
    windowsDay: MutableState<LocalDate>,
    windows: MutableState<ShiftWindowsResponse?>,
    context: Context,
) {
    loadShifts(model, state, ownerTemplates, windowsDay, windows)
    // Runs after loadShifts, which is handed the same state, so reminders follow the freshly
    // loaded shifts.
    syncReminders(model, context, state)
    model.reloadBootstrap()
}
