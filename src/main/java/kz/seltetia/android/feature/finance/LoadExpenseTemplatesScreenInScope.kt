/*
 * Lets code running inside a CoroutineScope load expense templates for a period into the given
 * state; all loading work happens in expenseTemplatesScreenLoad, which receives the arguments
 * unchanged.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ExpensesResponse

internal suspend fun CoroutineScope.loadExpenseTemplatesScreen(
    model: AppViewModel,
    period: Period,
    state: MutableState<Loadable<ExpensesResponse>>
) {
    expenseTemplatesScreenLoad(model, period, state)
}
