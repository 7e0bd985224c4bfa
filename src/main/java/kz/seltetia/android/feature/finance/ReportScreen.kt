/*
 * Shows a finance report for a chosen business period, behind a lock when the user lacks finance
 * access. The period comes from a preset picker, or from custom dates with optional times, all
 * kept in remembered state. Any change to the period restarts a load through loadReport.
 * loadReport serves a cached reply first, fetches `/reports`, and writes the result into a shared
 * Loadable state. The screen renders that state as metric tiles, notices, breakdown cards and a
 * per-day list. Tapping a traced value stores its Trace, and a sheet then opens over the screen.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.time.LocalDate
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaIconButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLocked
import kz.seltetia.android.core.designsystem.TazaMetricCard
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSegmentedControl
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.model.cars
import kz.seltetia.android.core.network.ReportResponse
import kz.seltetia.android.core.network.Trace

/**
 * Index of the last entry in periodPresets. Only this preset makes the period read fromDate and
 * toDate instead of today.
 */
private const val CUSTOM_PRESET = 3

/**
 * Shown by TazaLocked in place of the report when the model says the user can't see finance.
 */
const val FINANCE_LOCK_REASON =
    "Деньги мойки открывает владелец. Попросите его включить доступ к финансам в «Сотрудниках»."

/**
 * The picker's labels. Their order matches the preset numbers checked when the period is built,
 * and the last one must stay at CUSTOM_PRESET.
 */
private val periodPresets = listOf("Сегодня", "7 дней", "Месяц", "Период")

@Composable
fun ReportScreen(
    model: AppViewModel,
    navController: NavHostController,
    initial: Period? = null,
    onBack: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val dayStart = model.dayStart
    val today = model.businessToday

    // An initial period opens the screen on the custom preset; otherwise it starts on the first
    // preset, today.
    val presetState = remember { mutableStateOf(if (initial != null) CUSTOM_PRESET else 0) }
    var preset by presetState
    // Falls back to the first day of today's month when there is no initial period or its start
    // can't be read as a date; the end falls back to today the same way.
    val fromDateState = remember { mutableStateOf(initial?.let { BusinessDate.date(it.from) } ?: today.withDayOfMonth(1)) }
    var fromDate by fromDateState
    val toDateState = remember { mutableStateOf(initial?.let { BusinessDate.date(it.to) } ?: today) }
    var toDate by toDateState
    // The time fields start at the business day boundary given by dayStart. An untimed range
    // therefore begins and ends at that clock value until the user edits the times.
    val hasTimeState = remember { mutableStateOf(initial?.hasTime == true) }
    var hasTime by hasTimeState
    val fromTimeState = remember { mutableStateOf(initial?.fromTime ?: BusinessDate.clock(dayStart)) }
    var fromTime by fromTimeState
    val toTimeState = remember { mutableStateOf(initial?.toTime ?: BusinessDate.clock(dayStart)) }
    var toTime by toTimeState
    // Held as a MutableState object rather than only a delegate, so loadReport can write into it
    // from outside this composable.
    val loadState = remember { mutableStateOf<Loadable<ReportResponse>>(Loadable.Idle) }
    val state by loadState
    // A non-null trace opens the explanation sheet at the end of the function.
    var trace by remember { mutableStateOf<Trace?>(null) }

    // Rebuilt only when one of its keys changes. Keeping today among the keys moves the presets
    // forward when the business day rolls over.
    val period = remember(preset, fromDate, toDate, hasTime, fromTime, toTime, today) {
        when {
            // A timed range wins over every preset. That is why choosing a non-custom preset
            // clears hasTime. Unlike the custom case, the dates here are not reordered.
            hasTime -> Period(
                BusinessDate.string(fromDate), BusinessDate.string(toDate),
                fromTime = fromTime, toTime = toTime,
            )
            preset == 0 -> Period.day(today)
            // Seven days including today, for example days 4 through 10 when today is day 10.
            preset == 1 -> Period(BusinessDate.string(today.minusDays(6)), BusinessDate.string(today))
            preset == 2 -> Period.month(today)
            else -> Period(
                BusinessDate.string(minOf(fromDate, toDate)),
                BusinessDate.string(maxOf(fromDate, toDate)),
            )
        }
    }

    // Loads compare against the period now on screen, so a late reply for an older one is dropped.
    val currentPeriod = rememberUpdatedState(period)
    // The lambda reads the latest period at the moment a reply arrives, not the one this call
    // started with.
    suspend fun load() = loadReport(period, model, loadState) { currentPeriod.value }

    // Keyed on period, so every change of dates, times or preset cancels the running load and
    // starts a new one; the old period's report is cleared first, so it never shows under the new
    // period.
    LaunchedEffect(period) { loadState.value = Loadable.Idle; load() }

    // The lock wraps only the screen body. The trace sheet below sits outside it.
    TazaLocked(!model.seesFinance, FINANCE_LOCK_REASON) {
    TazaScreen(
        title = "Отчёт",
        onBack = onBack,
        actions = {
            TazaIconButton(
                TazaIcons.archive,
                { navController.navigate("periods") },
                contentDescription = "Закрытые периоды",
            )
            Spacer(Modifier.width(TazaSpacing.snug))
        },
        onRefresh = { load() },
    ) {
        item {
            TazaCard {
                TazaSectionHeader("Период отчёта", subtitle = period.title, icon = TazaIcons.calendar)
                TazaSegmentedControl(
                    items = periodPresets,
                    selectedIndex = preset,
                    onSelect = { index ->
                        if (index == CUSTOM_PRESET && preset != CUSTOM_PRESET) {
                            // Стартуем из текущего окна периода.
                            BusinessDate.date(period.from)?.let { fromDate = it }
                            BusinessDate.date(period.to)?.let { toDate = minOf(it, today) }
                        }
                        if (index != CUSTOM_PRESET) hasTime = false
                        preset = index
                    },
                )

                // onTimed receives the raw state holders, so switching the time mode can rewrite
                // dates, times, preset and flag together.
                PeriodTimeFields(
                    custom = preset == CUSTOM_PRESET,
                    timed = hasTime,
                    period = period,
                    from = fromDate,
                    to = toDate,
                    fromTime = fromTime,
                    toTime = toTime,
                    onTimed = ReportApplyTimeCallback(
                        period, dayStart, fromDateState, toDateState, fromTimeState, toTimeState, presetState, hasTimeState,
                    ),
                    onFrom = { fromDate = it },
                    onTo = { toDate = it },
                    onFromTime = { fromTime = it },
                    onToTime = { toTime = it },
                )
            }
        }

        // For an invalid period only the picker card stays. loadReport also returns early for such
        // a period, so nothing is fetched.
        if (!period.isValid) return@TazaScreen

        item {
            // Retry runs in the screen's coroutine scope because onRetry isn't a suspend callback,
            // while onRefresh calls load directly.
            LoadableContent(state, onRetry = { scope.launch { load() } }) { response ->
                val report = response.report

                Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base), verticalAlignment = Alignment.Top) {
                    // Each money tile stores its own trace on tap, and that trace opens
                    // TraceSheet.
                    MetricTile("Выручка", report.revenue, Modifier.weight(1f)) { trace = report.traces.revenue }
                    MetricTile("Зарплата", report.payroll.totalAccrued, Modifier.weight(1f)) { trace = report.traces.payroll }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base), verticalAlignment = Alignment.Top) {
                    MetricTile("Расходы", report.expensesTotal, Modifier.weight(1f)) { trace = report.traces.expenses }
                    MetricTile("Прибыль", report.profit, Modifier.weight(1f)) { trace = report.traces.profit }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base), verticalAlignment = Alignment.Top) {
                    MetricTile("Средний чек", report.averageCheck, Modifier.weight(1f)) { trace = report.traces.averageCheck }
                    // Order count is a plain number, not money, so it uses the metric card
                    // directly and has no trace.
                    TazaMetricCard("Заказы", report.orderCount.toString(), Modifier.weight(1f))
                }

                // Unpaid orders are only reported here, since the text says period revenue counts
                // paid ones alone. The notice is hidden when there are none.
                if (response.pending.count > 0) {
                    TazaNotice(
                        "Не оплачено: ${response.pending.count} заказов на " +
                            "${MoneyText.format(response.pending.total)}. В выручке периода " +
                            "учитываются только оплаченные.",
                        icon = TazaIcons.schedule,
                        tone = TazaTone.Warning,
                    )
                }

                if (response.issues.isNotEmpty()) {
                    TazaCard {
                        TazaSectionHeader(
                            "Проверка данных",
                            subtitle = "Нашли: ${response.issues.size}",
                            icon = TazaIcons.warning,
                        )
                        // A divider goes before every row except the first, so rows are separated
                        // without a trailing line.
                        response.issues.forEachIndexed { index, issue ->
                            if (index > 0) TazaDivider()
                            Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base), verticalAlignment = Alignment.Top) {
                                // A small dot marks severity: the danger color for errors and the
                                // warning color for everything else.
                                Box(
                                    Modifier
                                        .padding(top = TazaSpacing.snug)
                                        .size(7.dp)
                                        .clip(CircleShape)
                                        .background(if (issue.isError) Theme.colors.danger else Theme.colors.warning),
                                )
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)) {
                                    Text(issue.title, style = MaterialTheme.typography.bodyMedium)
                                    Text(issue.detail, style = MaterialTheme.typography.bodySmall)
                                    Text(BusinessDate.title(issue.date), style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }

                TazaCard {
                    TazaSectionHeader("По способам оплаты", icon = TazaIcons.card)
                    MoneyRow("Наличные", report.byPayment.cash)
                    MoneyRow("Kaspi", report.byPayment.kaspi)
                    MoneyRow("Карта", report.byPayment.card)
                    // These extra method totals are labelled as revenue, not cash on hand, after
                    // the three fixed payment rows.
                    report.byMethod.forEach { total ->
                        MoneyRow(total.name, total.amount, subtitle = "выручка, не касса")
                    }
                    // The unattributed payment row appears only when its amount is above zero.
                    if (report.byPayment.unknown > 0) {
                        MoneyRow("Не указано", report.byPayment.unknown)
                    }
                }

                if (report.expensesByCategory.isNotEmpty()) {
                    TazaCard {
                        TazaSectionHeader("Расходы по категориям", icon = TazaIcons.expense)
                        report.expensesByCategory.forEach { total ->
                            MoneyRow(total.category, total.amount)
                        }
                    }
                }

                if (report.payroll.items.isNotEmpty()) {
                    TazaCard {
                        TazaSectionHeader(
                            "Мойщики",
                            subtitle = "Нажмите, чтобы увидеть расчёт",
                            icon = TazaIcons.people,
                        )
                        report.payroll.items.forEachIndexed { index, item ->
                            if (index > 0) TazaDivider()
                            // A row is clickable, and shows a chevron, only when it carries a
                            // trace. Rows without one do nothing on tap.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = item.trace != null) { trace = item.trace }
                                    .padding(vertical = TazaSpacing.snug),
                            ) {
                                TazaRow(
                                    item.name,
                                    subtitle = "${cars(item.orderCount)} · выручка ${MoneyText.format(item.revenue)}",
                                    icon = TazaIcons.person,
                                    chevron = item.trace != null,
                                ) {
                                    MoneyValue(item.accrued)
                                }
                            }
                        }
                    }
                }

                // The daily list shows only when there are at least two days; a single day would
                // just repeat the tiles.
                if (report.byDay.size > 1) {
                    TazaCard {
                        TazaSectionHeader("По дням", icon = TazaIcons.calendar)
                        report.byDay.forEach { day ->
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(BusinessDate.title(day.date), style = MaterialTheme.typography.bodyMedium)
                                Spacer(Modifier.width(TazaSpacing.snug))
                                Text(day.orderCount.toString(), style = MaterialTheme.typography.bodySmall)
                                Spacer(Modifier.weight(1f))
                                MoneyValue(day.revenue)
                            }
                        }
                    }
                }
            }
        }
    }
    }

    // Dismissing the sheet clears trace, which removes it on the next composition.
    trace?.let { TraceSheet(it) { trace = null } }
}

/**
 * Switches a period between timed and untimed by seeding the date and time fields from
 * period.timed or period.untimed at dayStart. A date that can't be parsed, or a null time, leaves
 * that field unchanged. The preset is always forced to custom, because a timed period overrides
 * the presets and the picker must match what is shown.
 */
internal fun reportApplyTime(
    period: Period,
    dayStart: Int,
    fromDateState: MutableState<LocalDate>,
    toDateState: MutableState<LocalDate>,
    fromTimeState: MutableState<String>,
    toTimeState: MutableState<String>,
    presetState: MutableState<Int>,
    hasTimeState: MutableState<Boolean>,
    value: Boolean,
) {
    var fromDate by fromDateState
    var toDate by toDateState
    var fromTime by fromTimeState
    var toTime by toTimeState
    var preset by presetState
    var hasTime by hasTimeState
    val seed = if (value) period.timed(dayStart) else period.untimed(dayStart)
    BusinessDate.date(seed.from)?.let { fromDate = it }
    BusinessDate.date(seed.to)?.let { toDate = it }
    seed.fromTime?.let { fromTime = it }
    seed.toTime?.let { toTime = it }
    preset = CUSTOM_PRESET
    hasTime = value
}

/**
 * Loads the report for period into loadState. current defaults to period itself; the screen passes
 * the latest on-screen period so replies for stale periods are dropped.
 */
internal suspend fun loadReport(
    period: Period,
    model: AppViewModel,
    loadState: MutableState<Loadable<ReportResponse>>,
    current: () -> Period = { period },
) {
    var state by loadState
    // An invalid period leaves the state untouched, so no request is sent.
    if (!period.isValid) return
    // Replies are cached under this key. The same form is rebuilt from current() to decide whether
    // a reply still belongs on screen.
    val loadKey = "report:${period.key}"
    val cached: ReportResponse? = model.cachedResponse(loadKey)
    // A cached reply shows at once. Without one, Loading appears only if nothing is shown yet, so
    // a refresh keeps the old report visible. After a period change the screen has already reset
    // to Idle, so a cache miss shows Loading.
    state = cached?.let { Loadable.Loaded(it) } ?: if (state.valueOrNull == null) Loadable.Loading else state
    try {
        val response: ReportResponse = model.api.get("/reports", period.query)
        // If the user has moved to another period meanwhile, the reply is neither cached nor
        // shown.
        if (loadKey != "report:${current().key}") return
        model.cacheResponse(loadKey, response)
        state = Loadable.Loaded(response)
    } catch (error: Throwable) {
        if (loadKey != "report:${current().key}") return
        // An empty message counts as none, and then the error gives no visible feedback.
        val message = model.handle(error)?.takeIf { it.isNotEmpty() }
        if (message != null) {
            // With nothing on screen the error replaces the content. Otherwise the last report
            // stays and the error appears as a warning banner.
            if (state.valueOrNull == null) {
                state = Loadable.Failed(message)
            } else {
                model.show(message, BannerTone.WARNING)
            }
        }
    }
}

/**
 * Formats a money amount with MoneyText and forwards the tap that opens its trace.
 */
@Composable
private fun MetricTile(title: String, value: Long, modifier: Modifier = Modifier, onClick: () -> Unit) {
    TazaMetricCard(title, MoneyText.format(value), modifier, onClick)
}
