/*
 * Deletes one expense through the API, then reloads the expenses screen state for the given
 * period. Any failure goes to the view model's report method instead of being thrown.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.Expense
import kz.seltetia.android.core.network.ExpensesResponse
import kz.seltetia.android.core.network.MutationResponse

/**
 * If current is omitted, it becomes a function that always returns the period passed here.
 */
internal class ExpenseDeleteAction(
    private val model: AppViewModel,
    private val row: Expense,
    private val period: Period,
    private val state: MutableState<Loadable<ExpensesResponse>>,
    private val current: () -> Period = { period },
) {
    suspend operator fun invoke() {
        try {
            model.api.delete<MutationResponse>("/expenses/${row.id}")
            // This reload runs only when the DELETE call returns without throwing.
            expensesScreenLoad(period, model, state, current)
        } catch (e: Throwable) {
            model.report(e)
        }
    }
}
