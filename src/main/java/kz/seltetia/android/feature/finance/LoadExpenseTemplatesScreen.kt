package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ExpensesResponse

/**
 * Loads expense templates for the period into state, delegating entirely to expenseTemplatesScreenLoad.
 */
internal suspend fun loadExpenseTemplatesScreen(
    model: AppViewModel,
    period: Period,
    state: MutableState<Loadable<ExpensesResponse>>
) {
    expenseTemplatesScreenLoad(model, period, state)
}
