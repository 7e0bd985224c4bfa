package kz.seltetia.android.feature.home

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.AmountBody
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.Payday

/**
 * Pays out the row's remaining amount to its employee and reloads the owner home screen.
 * Errors are surfaced via [AppViewModel.report]; reloads at the end unless cancelled.
 */
internal suspend fun sendSalaryPayout(
    model: AppViewModel,
    row: Payday,
    day: String,
    startedOn: String?,
    selectedWeek: MutableState<String?>,
    state: MutableState<Loadable<OwnerSummary>>,
    dayStart: Int,
) {
    // A failed payout must not skip the reload, so every throwable is caught here; only a
    // cancellation is propagated.
    try {
        // The response is decoded only to confirm it parses as CreatedResponse; the result itself
        // is discarded.
        model.api.json.decodeFromString<CreatedResponse>(
            model.api.sendText(
                HttpMethod.Post,
                "/staff/employees/${row.employeeId}/salary-payouts",
                emptyMap(),
                model.api.json.encodeToString(
                    AmountBody.serializer(),
                    AmountBody(row.rest),
                ),
            ),
        )
    } catch (t: Throwable) {
        // A cancelled coroutine ends here, with neither a report nor the reload below.
        currentCoroutineContext().ensureActive()
        model.report(t)
    }
    // Runs whether or not the payout succeeded, so the screen reflects the server's current
    // amounts.
    loadOwnerHomeScreen(day, model, startedOn, selectedWeek, state, dayStart)
}
