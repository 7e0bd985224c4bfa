/*
 * Sends the auto-close setting to the server with a PUT, then reloads the shifts into the caller's
 * state holders. Failures from either step go to the model's report, and the toggling flag is
 * reset in every outcome.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState


import java.time.LocalDate

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.AutoCloseBody
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.ShiftWindowsResponse
import kz.seltetia.android.core.network.ShiftsResponse

internal suspend fun setAutoClose(
    model: AppViewModel,
    enabled: Boolean,
    state: MutableState<Loadable<ShiftsResponse>>,
    ownerTemplates: MutableState<List<ShiftTemplate>>,
    windowsDay: MutableState<LocalDate>,
    windows: MutableState<ShiftWindowsResponse?>,
    togglingAutoClose: MutableState<Boolean>,
) {
    try {
        model.api.send<MutationResponse>(
            HttpMethod.Put,
            "/shifts/auto-close",
            body = AutoCloseBody(enabled),
        )
        // Reached only when the PUT did not throw, so a failed request leaves the shown shifts
        // untouched.
        loadShifts(model, state, ownerTemplates, windowsDay, windows)
    } catch (error: Throwable) {
        model.report(error)
    } finally {
        togglingAutoClose.value = false
    }
}
