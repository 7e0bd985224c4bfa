package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ReportResponse

/**
 * Delegates to loadReport with the same period, model and state, so this wrapper adds no
 * loading rules of its own.
 */
private suspend fun reportLoadEffect(period: Period, model: AppViewModel, state: MutableState<Loadable<ReportResponse>>) =
    loadReport(period, model, state)
