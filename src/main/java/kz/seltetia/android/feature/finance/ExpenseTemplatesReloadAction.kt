/*
 * Reloads the expense templates screen for a fixed period into the shared state by forwarding to
 * expenseTemplatesScreenLoad, with no error handling of its own.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ExpensesResponse

internal class ExpenseTemplatesReloadAction(
    private val model: AppViewModel,
    private val period: Period,
    private val state: MutableState<Loadable<ExpensesResponse>>,
) {
    suspend operator fun invoke() {
        expenseTemplatesScreenLoad(model, period, state)
    }
}
