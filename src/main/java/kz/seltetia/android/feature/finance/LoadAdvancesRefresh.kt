/*
 * Refresh entry point that passes its arguments unchanged to loadAdvances.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.AdvancesResponse

    /**
     * Same behaviour as the initial and retry loaders; only the name differs.
     */
    private suspend fun loadAdvancesRefresh(
        period: Period,
        model: AppViewModel,
        state: MutableState<Loadable<AdvancesResponse>>,
    ) = loadAdvances(period, model, state)
