/*
 * Retry entry point that reruns loadAdvances with the same period, model and state.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.AdvancesResponse

    /**
     * Failures are not caught here and reach this function's caller.
     */
    private suspend fun loadAdvancesRetry(
        period: Period,
        model: AppViewModel,
        state: MutableState<Loadable<AdvancesResponse>>,
    ) = loadAdvances(period, model, state)
