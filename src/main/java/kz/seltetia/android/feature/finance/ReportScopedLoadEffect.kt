package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ReportResponse

/**
 * The receiver scope is not used in the body; the call is the same loadReport delegation as
 * the unscoped form.
 */
private suspend fun CoroutineScope.reportScopedLoadEffect(period: Period, model: AppViewModel, state: MutableState<Loadable<ReportResponse>>) =
    loadReport(period, model, state)
