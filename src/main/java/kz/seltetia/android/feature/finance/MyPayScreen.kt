/*
 * Shows the signed-in employee's pay for one selected month: the amount due, accrued and paid-out
 * totals, shift and order counts, the payout list and how pay is calculated. MyPayScreen keeps
 * four pieces of remembered state: the selected month, the load state, the open trace and the
 * payout being confirmed. It hands the month and load state to loadMyPay when the month changes,
 * on refresh and on retry. loadMyPay shows a cached response first, then fetches pay and shift
 * templates in parallel and writes the result only if the month is still the same. PayoutsCard
 * draws each payout and passes a "Получил" tap back to the screen, which allows one confirmation
 * at a time.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaAmount
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaHeroCard
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaMetricCard
import kz.seltetia.android.core.designsystem.TazaMonthStepper
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.PayDescribe
import kz.seltetia.android.core.model.PayoutText
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.PayoutRecord
import kz.seltetia.android.core.network.Trace

// Моя зарплата глазами сотрудника: что начислено, что выдано и сколько к выдаче.
@Composable
fun MyPayScreen(model: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts at model.businessToday; the stepper moves it by whole months with plusMonths.
    val month = remember { mutableStateOf(model.businessToday) }
    // Shared with loadMyPay, which writes Loading, Loaded or Failed into it; Idle is only the
    // value before the first effect runs.
    val state = remember { mutableStateOf<Loadable<MyPayState>>(Loadable.Idle) }
    // Non-null while the calculation trace sheet is open; the trace card sets it and the sheet's
    // dismiss clears it.
    val trace = remember { mutableStateOf<Trace?>(null) }
    // Какую строку подтверждаем прямо сейчас — чтобы крутилка висела на своей
    // кнопке, а не на всём списке.
    val confirming = remember { mutableStateOf<String?>(null) }

    val currentMonth = month.value
    // Recomputed only when the month value changes, so the same Period keys the effect below
    // across recompositions.
    val period = remember(currentMonth) { Period.month(currentMonth) }
    // Restarts on every period change and cancels the previous month's load. Setting Loading first
    // hides the old month's figures, though loadMyPay may replace them at once with a cached
    // response for the new month.
    LaunchedEffect(period) {
        state.value = Loadable.Loading
        loadMyPay(model, month, state)
    }

    // Refresh calls loadMyPay directly, so data already on screen stays visible while it reloads,
    // and an error becomes a warning banner instead of an error state.
    TazaScreen(
        title = "Моя зарплата",
        onBack = onBack,
        onRefresh = { loadMyPay(model, month, state) }
    ) {
        item { Spacer(Modifier.height(TazaSpacing.base)) }

        // Листалка месяца: дальше текущего месяца вперёд не пускает.
        item {
            // Forward stepping stops at the month that contains the business today; stepping back
            // has no limit here.
            TazaMonthStepper(
                title = period.title,
                canGoForward = !BusinessDate.isSameMonth(month.value, model.businessToday),
                onStep = { delta -> month.value = month.value.plusMonths(delta.toLong()) }
            )
        }

        item {
            // Retry runs in the screen scope rather than the effect, so a month switch does not
            // cancel it; the month check inside loadMyPay discards its result in that case.
            LoadableContent(
                state = state.value,
                onRetry = { scope.launch { loadMyPay(model, month, state) } }
            ) { loaded ->
                val pay = loaded.response.pay
                // A loaded response without pay is not an error; the empty state explains that the
                // page is for employees.
                if (pay == null) {
                    TazaEmptyState(
                        title = "Эта страница — для сотрудников. Владельцу зарплата не начисляется",
                        icon = TazaIcons.money
                    )
                    return@LoadableContent
                }

                // «К выдаче» — главная цифра экрана; минус подсвечивается.
                TazaHeroCard(spacing = TazaSpacing.tight) {
                    Text(
                        text = "К выдаче",
                        style = MaterialTheme.typography.bodySmall,
                        color = Theme.colors.onHeroSoft
                    )
                    // A negative payout, for example -5000, is drawn in the danger colour; zero
                    // and positive amounts use the normal hero colour.
                    TazaAmount(
                        formatted = MoneyText.format(pay.payout),
                        tone = if (pay.payout < 0L) Theme.colors.danger else Theme.colors.onHero,
                        unitTone = Theme.colors.onHeroSoft
                    )
                }

                // Equal weights split each row into two cards of the same width.
                Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base)) {
                    TazaMetricCard("Начислено", MoneyText.format(pay.accrued), modifier = Modifier.weight(1f))
                    TazaMetricCard("Выдано", MoneyText.format(pay.paidOut), modifier = Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base)) {
                    TazaMetricCard("Смен", pay.shiftCount.toString(), modifier = Modifier.weight(1f))
                    TazaMetricCard("Машин", pay.orderCount.toString(), modifier = Modifier.weight(1f))
                }

                // Buttons appear only when model.canWrite is true. The tapped payout's id is
                // stored before the coroutine starts, so a second tap during a running
                // confirmation hits the guard and is dropped.
                PayoutsCard(
                    payouts = pay.payouts,
                    canConfirm = model.canWrite,
                    busyId = confirming.value,
                    onConfirm = { payout ->
                        if (confirming.value != null) return@PayoutsCard
                        confirming.value = payout.id
                        scope.launch {
                            confirmPayoutReceived(model, payout, month, state, confirming)
                            // Cleared after confirmPayoutReceived returns, which re-enables every
                            // "Получил" button.
                            confirming.value = null
                        }
                    }
                )

                TazaCard {
                    TazaSectionHeader("Как считается", subtitle = pay.roleName, icon = TazaIcons.info)
                    // When there is no scheme, the fixed text is shown; the templates passed here
                    // are an empty list if their fetch failed in loadMyPay.
                    Text(
                        text = pay.scheme?.let { PayDescribe.schemeSummary(it, loaded.templates) }
                            ?: "Оплата не задана",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Theme.colors.inkSoft
                    )
                }

                // Как именно начислено — по нажатию открывается след расчёта.
                val payTrace = pay.trace
                // Shown only when the response carries a trace; tapping stores it in trace, which
                // opens the sheet at the end of the screen.
                if (payTrace != null) {
                    TazaCard(
                        modifier = Modifier.clickable { trace.value = payTrace }
                    ) {
                        TazaRow(
                            title = payTrace.label,
                            icon = TazaIcons.help,
                            chevron = true,
                            trailing = { MoneyValue(payTrace.value) }
                        )
                    }
                }
            }
        }
    }

    // Drawn outside TazaScreen's item list, so the sheet is not one of the scrolled items; closing
    // it resets trace to null.
    trace.value?.let { sheetTrace ->
        TraceSheet(sheetTrace) { trace.value = null }
    }
}

// Выплаты и шаблоны грузятся параллельно; ответ за уже сменённый месяц отбрасывается.
internal suspend fun loadMyPay(
    model: AppViewModel,
    month: MutableState<LocalDate>,
    state: MutableState<Loadable<MyPayState>>
) {
    // Captured before any suspension so that the checks after the fetch compare against the month
    // this request was made for. For example, if the user steps back one month while the request
    // is in flight, month.value no longer equals requestedMonth, and the result is neither cached
    // nor shown.
    val requestedMonth = month.value
    val period = Period.month(requestedMonth)
    // One cache entry per period, keyed by its start and end, so each month is cached separately.
    val cacheKey = "my-pay:${period.from}_${period.to}"
    val cached = model.cachedResponse<MyPayState>(cacheKey)
    if (cached != null) {
        state.value = Loadable.Loaded(cached)
    }
    // Loading is set only when nothing is on screen; with cached or earlier data, the old values
    // stay visible until they are replaced.
    if (state.value.valueOrNull == null) {
        state.value = Loadable.Loading
    }
    try {
        // coroutineScope waits for both children; if fetchMyPay fails, the templates call is
        // cancelled and the exception reaches the catch below.
        val loaded = coroutineScope {
            val pay = async { fetchMyPay(model, period) }
            // Templates only feed the scheme summary, so their failure is swallowed into an
            // empty list instead of failing the whole screen; a failure of myPay still propagates
            // out of coroutineScope.
            val templates = async { runCatching { fetchShiftTemplates(model) }.getOrDefault(emptyList()) }
            MyPayState(pay.await(), templates.await())
        }
        if (requestedMonth != month.value) return
        // The cache is written only after the month check, so it never holds a response that was
        // requested for a month the user has left.
        model.cacheResponse(cacheKey, loaded)
        state.value = Loadable.Loaded(loaded)
    } catch (throwable: Throwable) {
        if (requestedMonth != month.value) return
        // If handle returns null or empty text, the error is dropped silently and the state stays
        // as it was.
        val message = model.handle(throwable)?.takeIf { it.isNotEmpty() } ?: return
        // Обновление поверх уже показанных данных ошибку не заменяет.
        if (state.value.valueOrNull == null) {
            state.value = Loadable.Failed(message)
        } else {
            model.show(message, BannerTone.WARNING)
        }
    }
}

// Карточка «Выдано»: у неполученной выдачи — кнопка «Получил», у полученной —
// отметка о получении.
@Composable
private fun PayoutsCard(
    payouts: List<PayoutRecord>,
    canConfirm: Boolean,
    busyId: String?,
    onConfirm: (PayoutRecord) -> Unit
) {
    TazaCard {
        TazaSectionHeader("Выдано", icon = TazaIcons.money)
        // With no payouts, only this text is drawn, because the loop below has nothing to render.
        if (payouts.isEmpty()) {
            Text(
                text = "За этот месяц ещё ничего не выдавали",
                style = MaterialTheme.typography.bodyMedium,
                color = Theme.colors.inkFaint
            )
        }
        // Dividers go only between rows: three payouts get two dividers, one before the second and
        // one before the third.
        payouts.forEachIndexed { index, payout ->
            if (index > 0) TazaDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 52.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base)
            ) {
                // Weight 1f takes the remaining width, which pushes the amount and the action to
                // the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)
                ) {
                    Text(
                        text = payout.kindTitle,
                        style = MaterialTheme.typography.titleSmall,
                        color = Theme.colors.ink
                    )
                    Text(
                        text = PayoutText.payoutLine(payout),
                        style = MaterialTheme.typography.bodySmall,
                        color = Theme.colors.inkFaint
                    )
                }
                MoneyValue(payout.amount)
                val receivedAt = payout.receivedAt
                // A received payout always shows its pill, even to users who can confirm; an
                // unreceived payout seen without write rights shows only its amount.
                when {
                    receivedAt != null -> StatusPill(
                        text = PayoutText.received(receivedAt)
                    )
                    // Every button is disabled while any confirmation runs, and only the row whose
                    // id equals busyId shows loading. For example, with busyId "p2", all buttons
                    // are disabled and only p2's spins.
                    canConfirm -> TazaPrimaryButton(
                        title = "Получил",
                        onClick = { onConfirm(payout) },
                        enabled = busyId == null,
                        loading = busyId == payout.id,
                        fullWidth = false,
                        compact = true
                    )
                }
            }
        }
    }
}
