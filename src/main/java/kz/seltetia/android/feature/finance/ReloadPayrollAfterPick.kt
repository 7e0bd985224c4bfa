/*
 * Used after a pick. It calls loadPayroll with only period, model and state, leaving the
 * current-period argument at its default, and adds no handling of its own.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.PayrollResponse

/** Перезагружает ведомость за период через `loadPayroll()`. */
internal suspend fun reloadPayrollAfterPick(
    period: Period,
    model: AppViewModel,
    state: MutableState<Loadable<PayrollResponse>>,
) {
    loadPayroll(period, model, state)
}
