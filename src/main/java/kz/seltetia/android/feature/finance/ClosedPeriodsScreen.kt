/*
 * Shows the payroll periods that have already been closed, one card per period with its revenue,
 * payroll, expenses and profit, behind the finance lock. The screen keeps its own Loadable state,
 * and loadClosedPeriods fills it on first composition, on refresh and from the retry button. The
 * loader writes the cached copy first and then the network response, so the state can go from
 * cached Loaded to fresh Loaded, or from Loading to Loaded or Failed.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLocked
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ClosedPeriodsResponse

// Закрытые месяцы: снимки, зафиксированные на экране «Зарплата».
@Composable
fun ClosedPeriodsScreen(model: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts as Idle and is moved on only by loadClosedPeriods; it is remembered so that a
    // recomposition does not reset it to Idle.
    val state = remember { mutableStateOf<Loadable<ClosedPeriodsResponse>>(Loadable.Idle) }
    // Keyed on Unit, so the first load runs once when the screen enters composition and not on
    // every recomposition.
    LaunchedEffect(Unit) { loadClosedPeriods(model, state) }

    TazaLocked(!model.seesFinance, FINANCE_LOCK_REASON) {
        TazaScreen("Закрытые периоды", onBack = onBack, onRefresh = { loadClosedPeriods(model, state) }) {
            item {
                // The retry handler is not a suspend lambda, so it launches the loader in the
                // remembered scope.
                LoadableContent(state.value, onRetry = { scope.launch { loadClosedPeriods(model, state) } }) { data ->
                    if (data.items.isEmpty()) {
                        // Shown only for an empty list; the forEach below then draws no cards.
                        TazaEmptyState(
                            "Закрытых месяцев пока нет",
                            TazaIcons.archive,
                            description = "Месяц закрывается на экране «Зарплата»: его цифры фиксируются снимком.",
                        )
                    }
                    data.items.forEach { closed ->
                        TazaCard {
                            TazaSectionHeader(
                                Period(closed.from, closed.to).title,
                                subtitle = "закрыт ${BusinessDate.dateTime(closed.closedAt)}",
                                icon = TazaIcons.lock,
                            )
                            MoneyRow("Выручка", closed.revenue)
                            MoneyRow("Зарплата", closed.payrollTotal)
                            MoneyRow("Расходы", closed.expensesTotal)
                            TazaDivider()
                            // A negative profit, for example -5000, is drawn in the danger colour;
                            // zero or a positive profit passes null and keeps the row's default
                            // colour.
                            MoneyRow(
                                "Прибыль",
                                closed.profit,
                                color = if (closed.profit < 0) Theme.colors.danger else null,
                                emphasized = true,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Shows the cached list at once, then GET /payroll/periods; an error replaces only an empty screen. */
internal suspend fun loadClosedPeriods(model: AppViewModel, state: MutableState<Loadable<ClosedPeriodsResponse>>) {
    // The same key is used for reading and writing the cache, so the next visit starts with the
    // last fetched list.
    val key = "payroll:periods"
    // A cached copy is shown at once, before the request, so the screen is not blank while offline
    // or waiting.
    model.cachedResponse<ClosedPeriodsResponse>(key)?.let { state.value = Loadable.Loaded(it) }
    // Loading is set only when nothing is shown yet, so a cached list or a list from an earlier
    // load stays visible during the request.
    if (state.value.valueOrNull == null) state.value = Loadable.Loading
    try {
        val data = model.api.get<ClosedPeriodsResponse>("/payroll/periods")
        // The fresh response is cached before it is shown, so a later visit can start from it.
        model.cacheResponse(key, data)
        state.value = Loadable.Loaded(data)
    } catch (t: Throwable) {
        // If handle gives null or an empty message, the function returns without a banner and
        // without a Failed state.
        val message = model.handle(t)?.takeIf { it.isNotEmpty() } ?: return
        // With nothing on screen, the error becomes the Failed state and its retry button. With a
        // list already shown, that list is kept and the message appears only as a warning banner.
        if (state.value.valueOrNull == null) state.value = Loadable.Failed(message) else model.show(message, BannerTone.WARNING)
    }
}
