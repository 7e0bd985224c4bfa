/*
 * Sends the chosen day start to the server with a PATCH, then copies it into the view model and
 * sets the screen's Compose states. Any failure becomes an error message instead.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.DayStartBody
import kz.seltetia.android.core.network.MutationResponse

/** Сохраняет начало дня. */
suspend fun dayStartSaveJob(
    model: AppViewModel,
    value: Int,
    onSaved: suspend () -> Unit,
    error: MutableState<String?>,
    done: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        model.api.patch<DayStartBody, MutationResponse>("/settings/day-start", DayStartBody(dayStart = value))
        // The model, the error and the done flag change only after the PATCH returns, so a failed
        // request keeps the old day start.
        model.dayStart = value
        setDayStartError(error, null)
        setDayStartDone(done, true)
        onSaved()
    } catch (e: Throwable) {
        // If the handler returns null or an empty text, the error state is set to null.
        setDayStartError(error, model.handle(e)?.takeIf { it.isNotEmpty() })
    } finally {
        // Runs after success and failure alike, so busy always ends false. This job never sets it
        // to true.
        setDayStartBusy(busy, false)
    }
}

private fun setDayStartError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setDayStartDone(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setDayStartBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
