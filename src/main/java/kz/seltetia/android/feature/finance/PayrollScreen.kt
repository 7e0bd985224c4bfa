/*
 * Shows payroll for a chosen calendar month or custom range, loads per-employee figures for it,
 * and lets users with write access pay out or take back money, while the owner can close a
 * finished month. The screen keeps its picker state in remembered holders and derives a Period
 * from them. A LaunchedEffect keyed on that Period calls loadPayroll, which writes the shared
 * loadState that LoadableContent renders. Refresh, retry and a finished payment also reload
 * through loadPayroll, passing a getter for the current period so a late reply for an old range is
 * dropped. payrollApplyTime prefills the custom range state from a period, and EmployeeMoneySheet
 * collects an amount whose preview and labels come from PayrollMoney.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.time.LocalDate
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaGroupLabel
import kz.seltetia.android.core.designsystem.TazaIconButton
import kz.seltetia.android.core.designsystem.TazaIconLabel
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLocked
import kz.seltetia.android.core.designsystem.TazaMetricCard
import kz.seltetia.android.core.designsystem.TazaMonthStepper
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSegmentedControl
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.ReadOnlyNotice
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.model.cars
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.PayrollItem
import kz.seltetia.android.core.network.PayrollResponse
import kz.seltetia.android.core.network.Trace

/**
 * The screen body sits inside TazaLocked, which gets a true flag when the user may not see
 * finance. The trace sheet, payment sheet and close dialog are composed after it and open whenever
 * trace, paying or confirmClose is set.
 */
@Composable
fun PayrollScreen(model: AppViewModel, navController: NavHostController, onBack: (() -> Unit)? = null) {
    // Click handlers are not suspend contexts, so retries, post-payment reloads and month closing
    // are launched in this scope.
    val scope = rememberCoroutineScope()
    val dayStart = model.dayStart
    val today = model.businessToday
    // mode / month / from / to / time / custom / load / trace / confirm / pay
    val monthModeState = remember { mutableStateOf(true) }
    var monthMode by monthModeState
    // Starts at today; the month stepper shifts it by whole months with plusMonths, and
    // Period.month builds the shown range from it.
    var pickedMonth by remember { mutableStateOf(today) }
    // The custom range starts from the first of today's month and runs to today.
    val fromState = remember { mutableStateOf(today.withDayOfMonth(1)) }
    var from by fromState
    val toState = remember { mutableStateOf(today) }
    var to by toState
    // A custom range starts as whole days; the time toggle switches it to timed bounds.
    val customTimeRangeState = remember { mutableStateOf(false) }
    var customTimeRange by customTimeRangeState
    // Both time bounds start from the same BusinessDate.clock(dayStart) value and are used only
    // while customTimeRange is on.
    val scheduledAtState = remember { mutableStateOf(BusinessDate.clock(dayStart)) }
    var scheduledAt by scheduledAtState
    val endsAtState = remember { mutableStateOf(BusinessDate.clock(dayStart)) }
    var endsAt by endsAtState

    // loadPayroll and closePayrollPeriod write this holder directly; it stays Idle until the first
    // load starts.
    val loadState = remember { mutableStateOf<Loadable<PayrollResponse>>(Loadable.Idle) }
    val load by loadState
    // A non-null trace opens TraceSheet, and dismissing that sheet clears it.
    var trace by remember { mutableStateOf<Trace?>(null) }
    // Set by the close button and cleared on either dialog answer.
    var confirmClose by remember { mutableStateOf(false) }
    val closingState = remember { mutableStateOf(false) }
    // Set just before closePayrollPeriod is launched and shown as the close button's loading
    // state; the holder itself is passed to that call.
    var closing by closingState
    // The employee whose payment sheet is open; null means no sheet.
    var paying by remember { mutableStateOf<PayrollItem?>(null) }

    // The period is rebuilt only when one of these seven keys changes, and a new period restarts
    // the LaunchedEffect below.
    val period = remember(monthMode, pickedMonth, from, to, customTimeRange, scheduledAt, endsAt) {
        if (monthMode) {
            Period.month(pickedMonth)
        } else if (customTimeRange) {
            // In a timed custom range, the dates and times are passed exactly as picked, with no
            // reordering of from and to.
            Period(
                BusinessDate.string(from),
                BusinessDate.string(to),
                scheduledAt,
                endsAt,
            )
        } else {
            // In a whole-day custom range, minOf and maxOf put the earlier date first. For
            // example, from the 20th and to the 5th gives a period from the 5th to the 20th.
            Period(
                BusinessDate.string(minOf(from, to)),
                BusinessDate.string(maxOf(from, to)),
            )
        }
    }

    // Keyed on the period, so changing it cancels the previous load and starts a new one; the old
    // period's numbers are cleared first, so they never show under the new period's title.
    LaunchedEffect(period) { loadState.value = Loadable.Idle; loadPayroll(period, model, loadState) }
    // Reloads started outside that effect drop a reply for a period no longer shown.
    val currentPeriod = rememberUpdatedState(period)

    TazaLocked(
        !model.seesFinance,
        "Деньги мойки открывает владелец. Попросите его включить доступ к финансам в «Сотрудниках».",
    ) {
        // Refresh calls loadPayroll directly with the current-period getter, so a reply that
        // arrives after the range changed is not shown.
        TazaScreen(
            "Зарплата", onBack = onBack, onRefresh = {
                loadPayroll(period, model, loadState) { currentPeriod.value }
            },
        ) {
            item {
                TazaCard {
                    TazaSectionHeader("Период", subtitle = period.title, icon = TazaIcons.calendar)
                    TazaSegmentedControl(
                        listOf("Месяц", "Период"),
                        selectedIndex = if (monthMode) 0 else 1,
                        onSelect = {
                            if (it == 1 && monthMode) {
                                // Leaving month mode prefills the custom range with the picked
                                // month's bounds. If the month ends after today, to becomes today.
                                // A bound that BusinessDate.date cannot parse keeps its old value.
                                // Choosing Месяц clears the time flag, so the next custom range
                                // starts untimed.
                                val month = Period.month(pickedMonth)
                                from = BusinessDate.date(month.from) ?: from
                                to = BusinessDate.date(month.to)?.let { end -> minOf(end, today) } ?: to
                            }
                            if (it == 0) customTimeRange = false
                            monthMode = it == 0
                        },
                    )
                    // onTimed is built from the current period, the day start and the holders
                    // themselves rather than their values, so it can rewrite the range, both times
                    // and both mode flags.
                    PeriodTimeFields(
                        custom = !monthMode,
                        timed = customTimeRange,
                        period = period,
                        from = from,
                        to = to,
                        fromTime = scheduledAt,
                        toTime = endsAt,
                        onTimed = ApplyTimeFunction(
                            period, dayStart, fromState, toState, scheduledAtState, endsAtState, monthModeState, customTimeRangeState,
                        ),
                        onFrom = { from = it },
                        onTo = { to = it },
                        onFromTime = { scheduledAt = it },
                        onToTime = { endsAt = it },
                    )
                }
            }
            if (monthMode) {
                item {
                    // The second argument is false only while the picked month is today's month.
                    // Each step adds the given number of months to pickedMonth.
                    TazaMonthStepper(
                        period.title,
                        !BusinessDate.isSameMonth(pickedMonth, today),
                        { pickedMonth = pickedMonth.plusMonths(it.toLong()) },
                    )
                }
            }

            // An invalid period renders no figures at all, which matches loadPayroll: it returns
            // without sending a request for such a period.
            if (period.isValid) {
                item {
                    // Retry uses the same current-period guard as refresh, so it cannot overwrite
                    // a newer range's data.
                    LoadableContent(load, onRetry = {
                        scope.launch { loadPayroll(period, model, loadState) { currentPeriod.value } }
                    }) { data ->
                        // A closed month shows its frozen snapshot.
                        data.closedAt?.let { at ->
                            TazaNotice(
                                "Месяц закрыт ${BusinessDate.dateTime(at)}. Цифры зафиксированы снимком " +
                                    "и не пересчитываются.",
                                TazaIcons.lock,
                                tone = TazaTone.Neutral,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base), verticalAlignment = Alignment.Top) {
                            TazaMetricCard(
                                "Начислено",
                                MoneyText.format(data.totals.accrued),
                                modifier = Modifier.weight(1f),
                            )
                            TazaMetricCard("Выдано", MoneyText.format(data.totals.advances), modifier = Modifier.weight(1f))
                        }
                        // The payout card spans the full width under the two weighted cards.
                        TazaMetricCard("К выплате", MoneyText.format(data.totals.payout))
                        // Any range that is not a whole calendar month gets the warning that its
                        // figures are computed now.
                        if (!period.isCalendarMonth) {
                            TazaNotice(
                                "Период считается сейчас, по действующим ставкам. Если он попал в уже " +
                                    "закрытый месяц, цифры могут отличаться от зафиксированного снимка.",
                                TazaIcons.info,
                                tone = TazaTone.Warning,
                            )
                        }
                        TazaCard {
                            TazaSectionHeader(
                                if (period.isCalendarMonth) "Сводка месяца" else "Сводка периода",
                                icon = TazaIcons.calendar,
                            )
                            MoneyRow("Начислено", data.totals.accrued)
                            // The advances line turns danger-coloured only when advances are
                            // positive; zero keeps the default colour.
                            MoneyRow("Выдано", data.totals.advances, color = if (data.totals.advances > 0) Theme.colors.danger else null)
                            TazaDivider()
                            MoneyRow("К выплате", data.totals.payout, emphasized = true)
                        }

                        // An empty item list shows the empty state, but the totals, close controls
                        // and related links still render.
                        if (data.items.isEmpty()) {
                            TazaEmptyState(
                                "Начислений нет",
                                TazaIcons.money,
                                description = "Оплаченные заказы с назначенным мойщиком появятся здесь.",
                            )
                        }
                        // Employee cards, each with a pay / repay action.
                        val editable = model.canWrite && data.closedAt == null
                        // Pay actions appear only when editable is true, which needs write access
                        // and a period without closedAt.
                        data.items.forEach { item ->
                            TazaCard {
                                TazaSectionHeader(
                                    item.name,
                                    subtitle =
                                        "${cars(item.orderCount)} · выручка ${MoneyText.format(item.revenue)}",
                                    icon = TazaIcons.person,
                                ) {
                                    // The help button appears only for items that carry a trace.
                                    // Tapping it stores the trace, which opens TraceSheet below
                                    // the screen.
                                    item.trace?.let { t ->
                                        TazaIconButton(
                                            icon = TazaIcons.help,
                                            onClick = { trace = t },
                                            contentDescription = "Как рассчитано",
                                        )
                                    }
                                }
                                MoneyRow("Начислено", item.accrued)
                                MoneyRow(
                                    "Авансы",
                                    item.advancesTotal,
                                    color = if (item.advancesTotal > 0) Theme.colors.danger else null,
                                )
                                // Debt carried over from a previous month.
                                if (item.carried > 0) {
                                    // The carried debt is shown negated. For example, a carried
                                    // value of 3000 appears as -3000 in the danger colour.
                                    MoneyRow(
                                        "Долг с прошлого месяца",
                                        -item.carried,
                                        color = Theme.colors.danger,
                                    )
                                }
                                MoneyRow("К выплате", item.payout, emphasized = true)
                                if (editable) {
                                    // When buttonTitle returns null, no button is shown. A
                                    // positive payout gets the primary button; zero or a negative
                                    // payout gets the danger-toned secondary one. Both store the
                                    // item in paying, which opens EmployeeMoneySheet.
                                    PayrollMoney.buttonTitle(item.payout)?.let { title ->
                                        if (item.payout > 0) {
                                            TazaPrimaryButton(title, { paying = item }, compact = true)
                                        } else {
                                            TazaSecondaryButton(title, { paying = item }, tone = TazaTone.Danger, compact = true)
                                        }
                                    }
                                }
                            }
                        }

                        // Owner-only month close; only a whole calendar month can be closed.
                        if (model.isOwner && data.closedAt == null && model.canWrite) {
                            Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.base)) {
                                // The button is enabled only for a calendar month that has ended
                                // as of today. Tapping it only opens the confirmation dialog; it
                                // does not close anything by itself.
                                TazaPrimaryButton(
                                    "Закрыть месяц",
                                    { confirmClose = true },
                                    enabled = period.isCalendarMonth && period.hasEnded(today),
                                    loading = closing,
                                )
                                // The hint checks the same conditions as the enabled flag, in the
                                // same order: a non-calendar range first, then a month still
                                // running, otherwise the snapshot note.
                                Text(
                                    when {
                                        !period.isCalendarMonth ->
                                            "Закрывается только целый месяц — с 1-го по последнее " +
                                                "число. Произвольный период можно смотреть, но не закрывать."
                                        !period.hasEnded(today) ->
                                            "Месяц ещё идёт — закрыть его можно с 1-го числа " +
                                                "следующего месяца."
                                        else ->
                                            "Цифры зафиксируются снимком и перестанут меняться."
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // Without write access, a read-only notice replaces the pay and close
                        // actions hidden above.
                        if (!model.canWrite) ReadOnlyNotice()

                        // These links navigate by plain string routes and do not pass the current
                        // period.
                        Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                            TazaGroupLabel("Ещё по месяцу")
                            TazaCard(spacing = TazaSpacing.snug, padding = TazaSpacing.hair) {
                                RelatedRow("Авансы", TazaIcons.download, Theme.colors.ink) {
                                    navController.navigate("advances")
                                }
                                RelatedRow("Расходы", TazaIcons.expense, Theme.colors.danger) {
                                    navController.navigate("expenses")
                                }
                                RelatedRow("Закрытые периоды", TazaIcons.archive, Theme.colors.inkSoft) {
                                    navController.navigate("periods")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Dismissing the trace sheet clears trace, which removes the sheet from composition.
    trace?.let { t -> TraceSheet(t) { trace = null } }
    // The sheet gets the employee's current payout. Dismissing clears paying; completion is
    // handled in the trailing block.
    paying?.let { item ->
        EmployeeMoneySheet(
            model,
            item.employeeId,
            item.name,
            item.payout,
            onDismiss = { paying = null },
        ) {
            // paying is cleared before the reload is launched, so the sheet closes at once, and
            // the reload uses the current-period guard.
            paying = null
            scope.launch { loadPayroll(period, model, loadState) { currentPeriod.value } }
        }
    }
    if (confirmClose) {
        // If no data has loaded, the dialog message falls back to the snapshot warning alone,
        // without totals.
        val summary = load.valueOrNull
        // On confirm, the dialog hides and closing is set first so the button shows loading. Then
        // closePayrollPeriod is launched with the period, loadState, closingState and the
        // current-period getter.
        TazaConfirmDialog(
            title = "Закрыть ${period.title}?",
            message =
                summary?.let {
                    "Начислено: ${MoneyText.format(it.totals.accrued)}\nАвансы: ${MoneyText.format(it.totals.advances)}\n" +
                        "К выплате: ${MoneyText.format(it.totals.payout)}\n\n" +
                        "Цифры зафиксируются снимком; данные периода станут недоступны для правки."
                } ?: "Цифры зафиксируются снимком; данные периода станут недоступны для правки.",
            confirmLabel = "Закрыть месяц",
            onConfirm = {
                confirmClose = false
                closing = true
                scope.launch { closePayrollPeriod(model, period, loadState, closingState) { currentPeriod.value } }
            },
            onDismiss = { confirmClose = false },
        )
    }
}

/**
 * Keeps showing the current state while a request is in flight; an error
 * replaces the screen only when there is no data to show.
 */
internal suspend fun loadPayroll(
    period: Period,
    model: AppViewModel,
    state: MutableState<Loadable<PayrollResponse>>,
    current: () -> Period = { period },
) {
    // For an invalid period, nothing is requested and the state is left as it was.
    if (!period.isValid) return
    // The cache key joins a fixed prefix with period.key. The same form is rebuilt from current()
    // later to detect a stale reply.
    val key = "payroll:" + period.key
    // A cached response is shown before the request, so a revisited period appears at once; the
    // network request still runs.
    model.cachedResponse<PayrollResponse>(key)?.let { state.value = Loadable.Loaded(it) }
    // Loading is set only when there is nothing to show, whether from earlier state or from the
    // cache.
    if (state.value.valueOrNull == null) state.value = Loadable.Loading
    try {
        val data = model.api.get<PayrollResponse>("/payroll", period.query)
        // With the default getter, current() returns the same period, so this check never drops
        // anything for LaunchedEffect calls. For guarded calls it does: a refresh for March still
        // in flight after stepping to April finds a different key, so it neither caches nor shows
        // March data.
        if (key != "payroll:" + current().key) return
        // Only a reply for the still-current period is cached, under that period's key.
        model.cacheResponse(key, data)
        state.value = Loadable.Loaded(data)
    } catch (t: Throwable) {
        // A failure for a period no longer shown is dropped in the same way, without an error or a
        // banner.
        if (key != "payroll:" + current().key) return
        // When model.handle returns null, or the message is empty, the failure ends here and
        // nothing is shown.
        val message = model.handle(t) ?: return
        if (message.isEmpty()) return
        if (state.value.valueOrNull == null) {
            state.value = Loadable.Failed(message)
        } else {
            model.show(message, BannerTone.WARNING)
        }
    }
}

/**
 * Prefills the custom range from period: its timed or untimed form is derived with dayStart. Each
 * date or time falls back to its current value when the prefilled one is missing or cannot be
 * parsed. Afterwards month mode is off and the time flag equals useTimed. The holders are the same
 * ones PayrollScreen reads, so its derived period follows these writes.
 */
internal fun payrollApplyTime(
    period: Period,
    dayStart: Int,
    customFrom: MutableState<LocalDate>,
    customTo: MutableState<LocalDate>,
    fromTime: MutableState<String>,
    toTime: MutableState<String>,
    byMonth: MutableState<Boolean>,
    timed: MutableState<Boolean>,
    useTimed: Boolean,
) {
    var from by customFrom
    var to by customTo
    var scheduledAt by fromTime
    var endsAt by toTime
    var monthMode by byMonth
    var customTimeRange by timed
    // useTimed picks which form of the period supplies the bounds; the dates are parsed back to
    // LocalDate below.
    val prefilled = if (useTimed) period.timed(dayStart) else period.untimed(dayStart)
    from = BusinessDate.date(prefilled.from) ?: from
    to = BusinessDate.date(prefilled.to) ?: to
    scheduledAt = prefilled.fromTime ?: scheduledAt
    endsAt = prefilled.toTime ?: endsAt
    // Month mode is always turned off here, even when the period came from a calendar month.
    monthMode = false
    customTimeRange = useTimed
}

// --- Related finance navigation rows --------------------------------------

@Composable
private fun RelatedRow(
    title: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit,
) {
    // The whole row is clickable. The title takes the remaining width through weight, and the
    // trailing chevron has a null content description, so it is decorative.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = TazaSpacing.base, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TazaIconLabel(title, icon, modifier = Modifier.weight(1f))
        Icon(
            TazaIcons.chevronRight,
            null,
            tint = Theme.colors.inkFaint,
            modifier = Modifier.padding(end = TazaSpacing.tight),
        )
    }
}

// --- Employee money action -------------------------------------------------
//
// One sheet for giving money to an employee and for taking back a debt;
// the amounts and labels come from PayrollMoney.

@Composable
fun EmployeeMoneySheet(
    model: AppViewModel,
    employeeId: String,
    name: String,
    payout: Long,
    repayOnly: Boolean = false,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    // The save request is launched in this scope from the sheet's primary action.
    val scope = rememberCoroutineScope()
    // The debt is derived from payout by PayrollMoney. When it is positive, the header shows the
    // debt in the danger colour and the kind toggle can appear.
    val debt = PayrollMoney.debt(payout)
    // repayOnly forces REPAY; otherwise PayrollMoney picks the starting kind from payout. These
    // remembers have no keys, so kind and the amount stay as first computed while the sheet is
    // composed, even if payout changes.
    val kindState = remember {
        mutableStateOf(
            if (repayOnly) PayrollMoney.Kind.REPAY else PayrollMoney.defaultKind(payout),
        )
    }
    var kind by kindState
    // The amount text is prefilled by defaultAmount for the starting kind. Users edit it as free
    // text.
    var amount by remember { mutableStateOf(PayrollMoney.defaultAmount(payout, kind)) }
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    // Text that parseMoney rejects counts as 0, which disables the primary action. For example,
    // typing letters gives 0.
    val value = parseMoney(amount) ?: 0L
    // The preview of the balance after this entry is recomputed on every recomposition from the
    // typed value and the chosen kind.
    val after = PayrollMoney.after(payout, kind, value)

    TazaSheet(
        PayrollMoney.title(name),
        onDismiss = onDismiss,
        onPrimary = {
            if (value >= 1) {
                // submitting is set before the launch so the button shows loading.
                // saveEmployeeMoney receives the kind, error and submitting holders plus onDone.
                submitting = true
                // The sheet stays open on failure, with the error shown, and can be submitted again.
                scope.launch { saveEmployeeMoney(model, employeeId, value, onDone, kindState, errorState, submittingState) }
            }
        },
        primaryLabel = PayrollMoney.confirmTitle(kind, value),
        primaryEnabled = value >= 1,
        primaryLoading = submitting,
    ) {
        // When error is set, it is shown at the top of the sheet.
        error?.let { TazaNotice(it, TazaIcons.warning, tone = TazaTone.Danger) }
        TazaCard {
            MoneyRow(
                if (debt > 0) "Долг" else "К выдаче",
                if (debt > 0) debt else payout,
                emphasized = true,
                color = if (debt > 0) Theme.colors.danger else null,
            )
        }
        // The kind toggle is shown only when there is debt and the sheet is not repay-only.
        if (debt > 0 && !repayOnly) {
            // The index order REPAY, GIVE matches the label order. Switching kind replaces
            // whatever was typed with the default amount for the new kind.
            TazaSegmentedControl(
                listOf("Закрыть долг", "Выдать"),
                selectedIndex = listOf(PayrollMoney.Kind.REPAY, PayrollMoney.Kind.GIVE).indexOf(kind),
                onSelect = {
                    kind = listOf(PayrollMoney.Kind.REPAY, PayrollMoney.Kind.GIVE)[it]
                    amount = PayrollMoney.defaultAmount(payout, kind)
                },
            )
        }
        TazaCard {
            // The field label and hint follow the kind: giving money versus recording money
            // returned to the till.
            TazaFormField(
                if (kind == PayrollMoney.Kind.GIVE) "Выдать, ₸" else "Вернул, ₸",
                hint =
                    if (kind == PayrollMoney.Kind.GIVE) {
                        "Больше заработанного — разница станет долгом и закроется заработком или возвратом"
                    } else {
                        "Сотрудник вернул деньги в кассу — долг уменьшится"
                    },
            ) {
                // The number keyboard only suggests digits; the text still goes through parseMoney
                // before use.
                TazaTextField(
                    amount,
                    { amount = it },
                    placeholder = "0",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    textStyle = MaterialTheme.typography.titleMedium.money(),
                )
            }
            TazaDivider()
            // The row shows the absolute value, and the sign is carried by the afterLabel text and
            // the danger colour. For example, an after of -2000 shows 2000 in the danger colour.
            MoneyRow(
                PayrollMoney.afterLabel(payout, after),
                kotlin.math.abs(after),
                color = if (after < 0) Theme.colors.danger else null,
            )
        }
    }
}
