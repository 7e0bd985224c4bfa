/*
 * Refreshes the expenses screen for a fixed period by forwarding to expensesScreenLoad without a
 * current-period function. Unlike the delete action, it catches nothing, so errors reach the
 * caller.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ExpensesResponse

internal class ExpensesRefreshAction(
    private val period: Period,
    private val model: AppViewModel,
    private val state: MutableState<Loadable<ExpensesResponse>>,
) {
    suspend operator fun invoke() {
        expensesScreenLoad(period, model, state)
    }
}
