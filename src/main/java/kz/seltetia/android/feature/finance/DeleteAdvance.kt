/*
 * Deletes one advance by its id, then reloads the advances for the period into state; any thrown
 * failure goes to model.report instead of propagating.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.Advance
import kz.seltetia.android.core.network.AdvancesResponse
import kz.seltetia.android.core.network.MutationResponse

internal suspend fun deleteAdvance(
    model: AppViewModel,
    row: Advance,
    period: Period,
    state: MutableState<Loadable<AdvancesResponse>>,
) {
    runCatching {
        model.api.delete<MutationResponse>(
            "/advances/${row.id}",
        )
        // Runs only after the delete returns, so a failed delete skips the reload.
        loadAdvances(period, model, state)
    }.onFailure(model::report)
}
