/*
 * Initial-load entry point that passes the period, model and state straight to loadAdvances.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.AdvancesResponse

    /**
     * The expression body returns whatever loadAdvances returns and adds no handling of its own.
     */
    private suspend fun loadAdvancesInit(
        period: Period,
        model: AppViewModel,
        state: MutableState<Loadable<AdvancesResponse>>,
    ) = loadAdvances(period, model, state)
