/*
 * Used on retry. It makes the same three-argument loadPayroll call as the other reload helpers, so
 * any loading, error or state handling comes from loadPayroll alone.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.PayrollResponse

/** Перезагружает ведомость за период через `loadPayroll()`. */
internal suspend fun reloadPayrollOnRetry(
    period: Period,
    model: AppViewModel,
    state: MutableState<Loadable<PayrollResponse>>,
) {
    loadPayroll(period, model, state)
}
