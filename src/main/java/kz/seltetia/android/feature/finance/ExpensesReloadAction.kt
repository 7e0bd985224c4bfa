/*
 * Reloads the expenses screen state by passing the period, view model, state and current-period
 * function to expensesScreenLoad. Exceptions are not caught here.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ExpensesResponse

/**
 * Omitting current makes it a function that always returns the period given here.
 */
internal class ExpensesReloadAction(
    private val period: Period,
    private val model: AppViewModel,
    private val state: MutableState<Loadable<ExpensesResponse>>,
    private val current: () -> Period = { period },
) {
    suspend operator fun invoke() {
        expensesScreenLoad(period, model, state, current)
    }
}
