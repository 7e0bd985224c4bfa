package kz.seltetia.android.feature.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import io.ktor.http.HttpMethod
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.TazaMonthStepper
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ExpensesResponse

// Shows the cached expenses for the period first, then reloads them from the API.
private suspend fun ExpensesScreenLoad(
    period: Period,
    model: AppViewModel,
    state: MutableState<Loadable<ExpensesResponse>>
) {
                    // The cache key uses only the period start, so two periods with the same start
                    // share one entry.
                    val key = "expenses:${period.from}"
                    val cached = model.cachedResponse(key) as ExpensesResponse?
                    if (cached != null) state.value = Loadable.Loaded(cached)
                    // Loading is set only when nothing is cached, so cached rows stay visible
                    // while the reload runs.
                    if (state.value.valueOrNull == null) state.value = Loadable.Loading
                    try {
                        val api = model.api
                        val text = api.sendText(HttpMethod.Get, "/expenses", mapOf("from" to period.from, "to" to period.to), null)
                        val data = api.json.decodeFromString(ExpensesResponse.serializer(), text)
                        // Drops the response if the period changed while it was loading
                        if (key != "expenses:${period.from}") return
                        model.cacheResponse(key, data)
                        state.value = Loadable.Loaded(data)
                    } catch (error: Throwable) {
                        // A failure replaces the state only when handle returns a non-empty
                        // message; otherwise the cached or loading state is left as it was.
                        model.handle(error)?.takeIf { it.isNotEmpty() }?.let { state.value = Loadable.Failed(it) }
                    }
}

@Composable
fun ExpensesScreenContent(
    onBack: () -> Unit,
    period: Period,
    model: AppViewModel,
    scope: CoroutineScope,
    controller: NavHostController,
    state: MutableState<Loadable<ExpensesResponse>>,
    month: MutableState<LocalDate>,
    selectedExpense: MutableState<kz.seltetia.android.core.model.Expense?>,
    dialogOpen: MutableState<Boolean>
) {
    TazaScreen("Расходы", onRefresh = { ExpensesScreenLoad(period, model, state) }, onBack = onBack) {
                item {
                    // The flag is true when the shown month is not today's business month; the
                    // callback shifts by the step, e.g. -1 moves back one month.
                    TazaMonthStepper(period.title, !BusinessDate.isSameMonth(month.value, BusinessDate.today())) { month.value = month.value.plusMonths(it.toLong()) }
                }
                item {
                    ExpensesList(scope, period, model, state, selectedExpense, dialogOpen, controller)
                }
            }
}
