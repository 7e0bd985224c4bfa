/*
 * Opens a shift with a POST, then clears the template choice and refreshes shifts, reminders and
 * bootstrap in that order. Any throwable from these steps goes to the model's report, and busy is
 * reset whatever happens.
 */
package kz.seltetia.android.feature.ops

import android.content.Context

import androidx.compose.runtime.MutableState


import java.time.LocalDate

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.ShiftOpenBody
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.ShiftWindowsResponse
import kz.seltetia.android.core.network.ShiftsResponse

internal suspend fun submitShiftOpen(
    model: AppViewModel,
    response: ShiftsResponse,
    chosen: ShiftTemplate?,
    ownerTemplates: MutableState<List<ShiftTemplate>>,
    chosenTemplateId: MutableState<String?>,
    state: MutableState<Loadable<ShiftsResponse>>,
    windowsDay: MutableState<LocalDate>,
    windows: MutableState<ShiftWindowsResponse?>,
    context: Context,
    busy: MutableState<Boolean>,
) {
    try {
        // A template choice is only sent when the response offers templates.
        if (response.templates != null) {
            // When nothing is chosen, chosen?.id yields null, so the body still goes out, carrying
            // a null template id.
            model.api.send<CreatedResponse>(HttpMethod.Post, "/shifts/open", body = ShiftOpenBody(chosen?.id))
        } else {
            model.api.send<CreatedResponse>(HttpMethod.Post, "/shifts/open", body = null)
        }
        // Cleared only after the POST succeeds, so on failure the selection stays for another
        // attempt.
        chosenTemplateId.value = null
        loadShifts(model, state, ownerTemplates, windowsDay, windows)
        syncReminders(model, context, state)
        model.reloadBootstrap()
    } catch (error: Throwable) {
        model.report(error)
    } finally {
        busy.value = false
    }
}
