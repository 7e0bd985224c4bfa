/*
 * Builds the owner's home dashboard for one business day, either today or, when it is available,
 * yesterday. OwnerHomeScreen holds the screen state, works out which day is shown and starts the
 * load. loadOwnerHomeScreen fetches six reports in parallel, combines them into one OwnerSummary
 * and writes Loaded or Failed into the shared summary state. ownerHomeScreenContent reads that
 * state, refreshes it on a timer and on pull, and passes the summary to a column of cards. Cards
 * report taps back through the shared MutableState holders for trace, payout, week and date, and
 * OwnerHomeScreen opens the trace sheet or payout dialog from them.
 */
package kz.seltetia.android.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.Routes
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaAmount
import kz.seltetia.android.core.designsystem.TazaBar
import kz.seltetia.android.core.designsystem.TazaBarChart
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaDelta
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaFitText
import kz.seltetia.android.core.designsystem.TazaHeroCard
import kz.seltetia.android.core.designsystem.TazaIconButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaLocked
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSegmentedControl
import kz.seltetia.android.core.designsystem.TazaShapes
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaStatTile
import kz.seltetia.android.core.designsystem.TazaTickMeter
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.model.cars
import kz.seltetia.android.core.network.DayShift
import kz.seltetia.android.core.network.Payday
import kz.seltetia.android.core.network.PeriodReport
import kz.seltetia.android.core.network.Trace
import kz.seltetia.android.feature.finance.TraceSheet
import kz.seltetia.android.feature.locations.TazaLocations

/**
 * Owns every piece of screen state and hands the holders down, so the cards, the loader and the
 * dialogs all read and write the same values.
 */
@Composable
fun OwnerHomeScreen(model: AppViewModel, navController: NavHostController) {
    // Главный экран владельца: по умолчанию сегодня салона, при наличии
    // доступен и «вчера».
    val scope = rememberCoroutineScope();
    // Index into the today/yesterday tabs: 0 is today and 1 is yesterday. It keeps its value when
    // yesterday is not available, but yesterdaySelected ignores it in that case.
    val selectedDay = remember { mutableStateOf(0) };
    // Starts as Idle and is replaced only by loadOwnerHomeScreen or by the LaunchedEffect below,
    // which sets it back to Idle when the day changes.
    val summary = remember { mutableStateOf<Loadable<OwnerSummary>>(Loadable.Idle) };
    // Non-null while a trace sheet is open. Cards set it on tap and the sheet's dismiss callback
    // clears it.
    val trace = remember { mutableStateOf<Trace?>(null) };
    // The week picked in the weeks card. Null means no pick yet, and the loader then fills in the
    // summary's default week. A user's pick is never overwritten by a reload.
    val selectedWeek = remember { mutableStateOf<String?>(null) };
    // The bar the user tapped in the weeks chart. Null lets WeeksCard fall back to the summary's
    // own day.
    val selectedDate = remember { mutableStateOf<String?>(null) };
    // Non-null while the payout confirmation dialog is open for that payday.
    val payday = remember { mutableStateOf<Payday?>(null) };
    // В демо дата начала работы салона не учитывается.
    val startedOn = if (DemoData.isEnabled) null else model.startedOn;
    // Passed to BusinessDate.today everywhere, so the screen, the loader and the cash-difference
    // calculation all use the same notion of which date is today.
    val dayStart = model.dayStart;

    // Uses today's date string and startedOn (which is null in demo mode) to decide whether the
    // yesterday tab is offered.
    val hasYesterday = OwnerSummary.hasYesterday(BusinessDate.string(BusinessDate.today(dayStart)), startedOn);
    // «Вчера» считается выбранным, только пока оно доступно.
    val yesterdaySelected = (selectedDay.value == 1) && hasYesterday;
    // Recomputed only when the selection or dayStart changes, and the result is the day string
    // used as the load key. For example, selectedDay = 1 with hasYesterday = false still yields
    // today's date.
    val day = remember(yesterdaySelected, dayStart) {
        val today = BusinessDate.today(dayStart);
        BusinessDate.string(if (yesterdaySelected) today.minusDays(1) else today)
    };

    // Keyed on day and dayStart, so switching between today and yesterday, or a change of dayStart,
    // cancels the running load and starts a new one; the old day's summary is cleared first.
    LaunchedEffect(day, dayStart) {
        // Reset first so that neither the old day's figures nor its Loaded state are handed to
        // model.primed for the new key. This call uses the default current lambda, so it has no
        // staleness check of its own; cancelling this effect is what drops a stale load.
        summary.value = Loadable.Idle
        // Passes selectedWeek so that the first successful load can fill in a default week.
        loadOwnerHomeScreen(day, model, startedOn, selectedWeek, summary, dayStart)
    }

    // Без доступа к финансам экран закрыт заглушкой.
    TazaLocked(
        locked = !model.seesFinance,
        message = FINANCE_LOCK_REASON
    ) {
        // Only the cards sit inside the lock. The trace sheet and payout dialog below are composed
        // outside it, but their state is only set by taps on the cards.
        ownerHomeScreenContent(
            day = day,
            model = model,
            startedOn = startedOn,
            dayStart = dayStart,
            scope = scope,
            navController = navController,
            hasYesterday = hasYesterday,
            yesterdaySelected = yesterdaySelected,
            selectedDay = selectedDay,
            selectedDate = selectedDate,
            selectedWeek = selectedWeek,
            summary = summary,
            trace = trace,
            payday = payday
        )
    }

    // The sheet shows whatever trace a card stored. Dismissing it clears the state, which removes
    // the sheet on the next composition.
    trace.value?.let { t -> TraceSheet(t) { trace.value = null } };
    // The message shows the payday's rest, not its full salary, because rest is the amount that is
    // paid out.
    payday.value?.let { p ->
        TazaConfirmDialog(
            title = "Выдать",
            message = "Выдать ${p.name} ${MoneyText.format(p.rest)}? Вычтется из зарплаты за месяц",
            confirmLabel = "Выдать",
            onConfirm = {
                payday.value = null;
                scope.launch { sendSalaryPayout(model, p, day, startedOn, selectedWeek, summary, dayStart) }
            },
            onDismiss = { payday.value = null },
            false
        )
    }
}

/**
 * Shown by TazaLocked in place of the cards whenever model.seesFinance is false.
 */
private const val FINANCE_LOCK_REASON =
    "Деньги мойки открывает владелец. Попросите его включить доступ к финансам в «Сотрудниках».";

/**
 * Lays out the header and the card list for one loaded day and owns the refresh triggers: the
 * 90-second timer, pull-to-refresh and the retry button. It takes state holders instead of values
 * so that taps can write back to OwnerHomeScreen.
 */
@Composable
private fun ownerHomeScreenContent(
    day: String,
    model: AppViewModel,
    startedOn: String?,
    dayStart: Int,
    scope: CoroutineScope,
    navController: NavHostController,
    hasYesterday: Boolean,
    yesterdaySelected: Boolean,
    selectedDay: MutableState<Int>,
    selectedDate: MutableState<String?>,
    selectedWeek: MutableState<String?>,
    summary: MutableState<Loadable<OwnerSummary>>,
    trace: MutableState<Trace?>,
    payday: MutableState<Payday?>,
) {
    // A reload whose day is no longer shown is dropped by loadOwnerHomeScreen.
    val currentDay = rememberUpdatedState(day)
    // The local function captures the day of this composition, while the lambda reads the latest
    // day through currentDay. If the user switches tabs while a reload is awaiting its reports,
    // the two keys differ and the result is dropped.
    suspend fun reload() = loadOwnerHomeScreen(day, model, startedOn, selectedWeek, summary, dayStart) { currentDay.value }
    // Auto-refresh: while the app is in the foreground, re-load the summary every 90s.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the day, so switching between today and yesterday restarts the timer for the new day.
    LaunchedEffect(day) {
        // repeatOnLifecycle cancels the block when the screen leaves RESUMED and starts it again
        // on return. Each return therefore waits a full 90 seconds before the first refresh, and
        // no refresh runs in the background.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The delay comes before the reload, because the initial load is already done by
            // OwnerHomeScreen's LaunchedEffect. Errors from reload are handled inside
            // loadOwnerHomeScreen, so they do not end this loop.
            while (true) { delay(90_000); reload() }
        }
    }

    // Pull-to-refresh calls the same reload as the timer, so it gets the same staleness check and
    // the same error handling.
    TazaScreen(
        title = "Сводка",
        onRefresh = { reload() },
        header = {
            // Business/location switcher.
            if (TazaLocations.showsSwitcher(model.isOwner, model.locations)) {
                // Shown only when TazaLocations.showsSwitcher allows it for this role and these
                // locations. A tap opens the "locations" route.
                LocationSwitcher(model.tenantName) { navController.navigate("locations") }
            }
            // "Сегодня / Вчера" tabs, only while yesterday is available.
            if (hasYesterday) {
                // The tab index is written straight into selectedDay. The change of day in
                // OwnerHomeScreen then restarts both the load effect and the timer effect.
                TazaSegmentedControl(
                    items = listOf("Сегодня", "Вчера"),
                    selectedIndex = if (yesterdaySelected) 1 else 0,
                    onSelect = { selectedDay.value = it },
                    modifier = Modifier.padding(horizontal = TazaSpacing.loose, vertical = TazaSpacing.snug),
                )
            }
        },
    ) {
        // All cards sit in one list item, so they appear and disappear together with the single
        // load state.
        item {
            val loadState = summary.value
            // Launched in rememberCoroutineScope, so a retry is not cancelled when the day
            // changes. The staleness check inside reload discards its result instead.
            val retry: () -> Unit = { scope.launch { reload() } }
            // The content lambda receives the loaded OwnerSummary as s, and every card below reads
            // from that one snapshot.
            LoadableContent(loadState, onRetry = retry) { s ->
                DayCard(s) { trace.value = s.report.report.traces.profit }
                // The list is empty unless the day's data marked it as multi-shift, so
                // single-shift days have no shifts card.
                if (s.dayShifts.isNotEmpty()) DayShiftsCard(s.dayShifts) { navController.navigate(Routes.shift(it)) }
                // Payout buttons appear only for users who can write. The tap only stores the
                // payday; the dialog in OwnerHomeScreen does the payout.
                if (s.paydays.isNotEmpty()) PaydaysCard(s.paydays, canGive = model.canWrite, onGive = { payday.value = it })
                TilesRow(s)
                // Tapping the month card traces the month's revenue, not the day's profit.
                MonthCard(s, onRevenueClick = { trace.value = s.month.traces.revenue })
                // Resolves the week in order: the user's pick, then the summary's default, then
                // the latest week start. It is null only when all three are missing, and WeeksCard
                // then draws nothing.
                val sel = selectedWeek.value ?: s.defaultSelectedWeek ?: s.weekStarts.lastOrNull()
                // A new selected week drops the picked day, so a day of another week is never shown.
                WeeksCard(s, sel, selectedDate.value, { selectedWeek.value = it; selectedDate.value = null }, { selectedDate.value = it })
                PaidMeterCard(s)
                // The attention card opens the shift and cash screen, whichever of its rows is
                // tapped.
                AttentionCard(s) { navController.navigate("shift/detail") }
                // Receives the PeriodReport and the summary separately, because the amount paid
                // out after shifts comes from the day's summary and not from the report.
                PaymentsCard(s.report.report, s)
                LinksCard(navController)
            }
        }
    }
}

/**
 * Loads the owner summary for the day. The six reports run in parallel and are published together as
 * one Loaded state.
 */
internal suspend fun loadOwnerHomeScreen(
    day: String,
    model: AppViewModel,
    earliestDay: String?,
    selectedWeek: MutableState<String?>,
    summaryState: MutableState<Loadable<OwnerSummary>>,
    dayStart: Int,
    current: () -> String = { day },
) {
    // Demo mode publishes fixed data at once, without network calls, caching or the staleness
    // check, and the day argument is ignored.
    if (DemoData.isEnabled) {
        val demo = DemoData.summary
        // Fills in the demo's default week only if the user has not picked one yet.
        selectedWeek.value = selectedWeek.value ?: demo.defaultSelectedWeek
        summaryState.value = Loadable.Loaded(demo)
        return
    }
    // One key serves both the response cache and the staleness check below, so both are per day.
    val key = "owner:${day}"
    // model.primed receives the key and the current state, and its result is published before any
    // network call. Whatever it returns here is what the screen shows until the fetch ends.
    summaryState.value = model.primed(key, summaryState.value)
    // Month-to-date runs from the first of the day's month up to the day, for example from the 1st
    // to the 17th, and is passed through clampPeriod with earliestDay.
    val monthRange = OwnerSummary.clampPeriod(
        Period(from = OwnerSummary.firstOfMonth(day), to = day),
        earliestDay,
    )
    // Only the revenue of this range is kept later. It becomes previousMonthToDate, the base for
    // comparing the month.
    val prevRange = OwnerSummary.previousMonthToDate(day)
    // The chart spans from the start of the previous period up to the day.
    val chartRange = OwnerSummary.clampPeriod(
        Period(from = prevRange.from, to = day),
        earliestDay,
    )
    try {
        // Any failing request makes coroutineScope cancel the other five and rethrow, so control
        // reaches the catch and no partial summary is ever published.
        val summary = coroutineScope {
            // All six requests start before the first await, so the total wait is about that of
            // the slowest request, not the sum of all six.
            val dayD = async { fetchDayReport(model, day) }
            val monthD = async { fetchMonthReport(model, monthRange) }
            val prevD = async { model.fetchPreviousReport(prevRange) }
            val chartD = async { fetchChartReport(model, chartRange) }
            val shiftsD = async { model.fetchShifts() }
            val ofDayD = async { model.fetchSummaryDay(day) }

            // The awaits can come in any order. The first one that throws ends the whole block.
            val ofDay = ofDayD.await()
            val report = dayD.await()
            // The month and chart responses are unwrapped to their inner report, while the day
            // response is kept whole and read later as report.report.
            val monthReport = monthD.await().report
            val chartSeries = chartD.await().report
            val previousRevenue = prevD.await().report.revenue
            val shiftsResp = shiftsD.await()
            // Worked out on the client from the shift list for this day and dayStart, and not
            // taken from any of the reports.
            val cashDiff = OwnerSummary.cashDiff(shiftsResp, day, dayStart)

            // ofDay may be null. In that case there are no shifts, no paydays and paidOut is 0, so
            // the shifts card, the payday card and the payout row all stay hidden.
            OwnerSummary(
                day = day,
                report = report,
                month = monthReport,
                monthPeriod = monthRange,
                chart = chartSeries,
                chartPeriod = chartRange,
                previousMonthToDate = previousRevenue,
                cashDiff = cashDiff,
                dayShifts = ofDay?.takeIf { it.multiShift }?.shifts.orEmpty(),
                paidOut = ofDay?.paidOut ?: 0L,
                paydays = ofDay?.paydays.orEmpty(),
            )
        }
        // A reply for a day no longer shown is dropped, so it cannot overwrite the newer day.
        if (key != "owner:${current()}") return
        // Cached only after the staleness check, so a stale reply never fills the cache under the
        // newer key.
        model.cacheResponse(key, summary)
        selectedWeek.value = selectedWeek.value ?: summary.defaultSelectedWeek
        // Publishing Loaded last means the week default is already set when the cards first read
        // the new summary.
        summaryState.value = Loadable.Loaded(summary)
    } catch (error: Throwable) {
        // When model.handle returns null, the error ends the load without any message and the
        // current state stays as it is.
        val text = model.handle(error) ?: return
        // An empty message is also dropped without changing the state.
        if (text.isEmpty()) return
        // With nothing loaded yet, the error replaces the content so that retry is offered. If a
        // summary, even a primed one, is already shown, it stays on screen and the error appears
        // as a warning banner instead.
        if (summaryState.value.valueOrNull == null) {
            summaryState.value = Loadable.Failed(text)
        } else {
            model.show(text, BannerTone.WARNING)
        }
    }
}

@Composable
private fun LocationSwitcher(
    name: String,
    onOpen: () -> Unit,
) {
    // The first padding lies outside the clickable area. The clip and the click apply to the inner
    // box, and the second padding enlarges the touch target inside the clipped shape.
    Row(
        modifier = Modifier
            .padding(horizontal = TazaSpacing.loose)
            .clip(TazaShapes.control)
            .clickable(onClick = onOpen)
            .padding(horizontal = TazaSpacing.tight, vertical = TazaSpacing.snug),
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.tight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The building icon has no content description, so screen readers read the name and the
        // chevron's "Мои точки" instead.
        Icon(TazaIcons.building, null, Modifier.size(18.dp), tint = Theme.colors.inkSoft)
        Text(
            name,
            Modifier.weight(1f, fill = false),
            color = Theme.colors.ink,
            style = MaterialTheme.typography.titleSmall,
        )
        Icon(
            TazaIcons.chevronRight,
            "Мои точки",
            Modifier.size(18.dp),
            tint = Theme.colors.inkFaint,
        )
    }
}

/** Hero card summarising the owner's period report. */
@Composable
private fun DayCard(summary: OwnerSummary, onTrace: () -> Unit) {
    // The summary's report wraps the PeriodReport, which the hero content reads for profit,
    // revenue, payroll and expenses.
    val r = summary.report.report
    TazaHeroCard(
        padding = TazaSpacing.loose,
    ) {
        // ── caption + actions: signal dot · "Трассировка" · period chip · radar ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 7dp box clipped to a pill shape draws a small emerald dot.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(TazaShapes.pill)
                    .background(Theme.colors.emerald),
            )
            Spacer(Modifier.width(TazaSpacing.tight))
            // The weight takes all the free width, which pushes the period chip and radar icon to
            // the end of the row.
            Eyebrow(
                "Трассировка",
                modifier = Modifier.weight(1f),
                color = Theme.colors.ink,
            )
            // A period running from the day to the same day, so the chip shows a single-day title.
            PeriodChip(period = Period(summary.day, summary.day))
            Spacer(Modifier.width(TazaSpacing.tight))
            Icon(TazaIcons.radar, null, Modifier.size(18.dp), tint = Theme.colors.inkSoft)
        }

        Spacer(Modifier.height(TazaSpacing.loose))

        DayCardContent(onTrace, summary, r)
    }
}

/** Small caption above a figure. */
@Composable
private fun Eyebrow(text: String, modifier: Modifier = Modifier, color: Color = Theme.colors.inkSoft) {
    // Used by DayCard in ink color and by MonthCard with the default soft color.
    Text(text, modifier, color = color, style = MaterialTheme.typography.labelMedium)
}

/** The period a card covers, as a pill. */
@Composable
private fun PeriodChip(period: Period) {
    // Shows period.title, so the chip's wording is entirely decided by Period.
    Text(
        period.title,
        Modifier
            .clip(TazaShapes.pill)
            .background(Theme.colors.surfaceSunken)
            .padding(horizontal = TazaSpacing.snug, vertical = TazaSpacing.hair),
        color = Theme.colors.inkSoft,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun ColumnScope.DayCardContent(onClick: () -> Unit, summary: OwnerSummary, report: PeriodReport) {
    // The whole block, including the three facts, is one click target for the profit trace.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Takes the free width so that the chevron stays at the end of the row.
            Text(
                text = "Прибыль · ${BusinessDate.title(summary.day)}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = Theme.colors.onHeroSoft,
            )
            Icon(
                imageVector = TazaIcons.chevronRight,
                contentDescription = "Как рассчитано",
                tint = Theme.colors.onHeroSoft,
                modifier = Modifier.size(14.dp),
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base),
        ) {
            // A negative profit is drawn in the danger color, and zero or positive profit in the
            // normal hero color.
            TazaAmount(
                formatted = MoneyText.format(report.profit),
                modifier = Modifier.weight(1f),
                tone = if (report.profit < 0) Theme.colors.danger else Theme.colors.onHero,
                unitTone = Theme.colors.onHeroSoft,
            )
            // The margin pill is left out whenever OwnerSummary has no margin percentage.
            summary.marginPercent?.let { margin ->
                Text(
                    text = "${margin}% от выручки",
                    style = MaterialTheme.typography.labelMedium,
                    color = Theme.colors.onHero,
                    modifier = Modifier
                        .clip(TazaShapes.pill)
                        .background(Theme.colors.onHero.copy(alpha = 0.14f))
                        .padding(horizontal = TazaSpacing.base, vertical = TazaSpacing.snug),
                )
            }
        }
        // Три показателя под итогом: выручка, зарплата, расходы.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        ) {
            // The three facts share the row equally by weight. Payroll shows the accrued total,
            // not the amount paid out.
            HeroFact(
                label = "Выручка",
                value = MoneyText.format(report.revenue),
                modifier = Modifier.weight(1f),
            )
            HeroFact(
                label = "Зарплата",
                value = MoneyText.format(report.payroll.totalAccrued),
                modifier = Modifier.weight(1f),
            )
            HeroFact(
                label = "Расходы",
                value = MoneyText.format(report.expensesTotal),
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun HeroFact(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // Used only for the three equal-width facts in the hero card.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = Theme.colors.onHeroSoft,
        )
        // TazaFitText is used for the value, since each fact gets only a third of the row.
        TazaFitText(
            value,
            style = MaterialTheme.typography.bodyMedium.money(),
            color = Theme.colors.onHero,
        )
    }
}

@Composable
private fun DayShiftsCard(
    shifts: List<DayShift>,
    onOpen: (String) -> Unit,
) {
    // Captured once so every shift in the card is measured against the same moment
    val now = Instant.now()
    TazaCard {
        // Passes the moment captured above, which is non-null here.
        dayShiftsCardContent(shifts, onOpen, now)
    }
}

@Composable
private fun ColumnScope.dayShiftsCardContent(list: List<DayShift>, onShiftClick: (String) -> Unit, now: Instant?) {
    TazaSectionHeader("Смены дня", icon = TazaIcons.schedule)
    list.forEachIndexed { index, shift ->
        if (index > 0) TazaDivider()
        // Upcoming shifts and shifts without an id are not clickable. The id!! in the click
        // handler relies on this check.
        val canOpen = shift.id != null && !shift.isUpcoming
        val rowModifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .then(
                if (canOpen) Modifier.clickable { onShiftClick(shift.id!!) }
                else Modifier.alpha(0.7f),
            )
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes the free width, so the right-hand column and the chevron keep their natural
            // size.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A shift with no template name is labelled "Смена".
                    Text(
                        shift.templateName ?: "Смена",
                        style = MaterialTheme.typography.titleSmall,
                        color = Theme.colors.ink,
                    )
                    Text(
                        OwnerSummary.shiftHours(shift),
                        style = MaterialTheme.typography.bodySmall.money(),
                        color = Theme.colors.inkFaint,
                    )
                }
                // The facts line appears only when shiftFacts returns text for this shift.
                OwnerSummary.shiftFacts(shift)?.let { facts ->
                    Text(
                        facts,
                        style = MaterialTheme.typography.bodySmall,
                        color = Theme.colors.inkSoft,
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair),
                horizontalAlignment = Alignment.End,
            ) {
                if (shift.isUpcoming) {
                    Text(
                        OwnerSummary.upcomingLabel(shift, now!!),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Theme.colors.inkFaint,
                    )
                } else {
                    // A past shift with no revenue value shows only its status.
                    shift.revenue?.let { revenue ->
                        Text(
                            MoneyText.format(revenue),
                            style = MaterialTheme.typography.bodyMedium.money(),
                            color = Theme.colors.ink,
                        )
                    }
                    // A missing difference counts as zero, so it falls through to "закрыта" unless
                    // an earlier case matches.
                    val diff = shift.diff ?: 0L
                    // The first match wins: running, then unreconciled, then a nonzero difference,
                    // then closed. For example, a reconciled closed shift with diff = -500 shows
                    // "касса" followed by signedMoney(-500) in red.
                    when {
                        shift.isOpen -> StatusPill("идёт", TazaTone.Accent)
                        !shift.reconciled -> StatusPill("Касса не сверена", TazaTone.Warning)
                        diff != 0L -> Text(
                            "касса ${OwnerSummary.signedMoney(diff)}",
                            style = MaterialTheme.typography.labelMedium,
                            color = Theme.colors.danger,
                        )
                        else -> Text(
                            "закрыта",
                            style = MaterialTheme.typography.bodySmall,
                            color = Theme.colors.inkFaint,
                        )
                    }
                }
            }
            // Rows that cannot be opened get a blank of the same 16dp, so the right-hand columns
            // line up in every row.
            if (canOpen) {
                Icon(
                    TazaIcons.chevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Theme.colors.inkFaint,
                )
            } else {
                Spacer(Modifier.size(16.dp))
            }
        }
    }
}

@Composable
private fun PaydaysCard(
    paydays: List<Payday>,
    canGive: Boolean,
    onGive: (Payday) -> Unit,
) {
    // One row per payday, with name, month note, salary and an action or status at the end.
    TazaCard {
        TazaSectionHeader(
            title = "Сегодня день зарплаты",
            icon = TazaIcons.money,
            subtitle = "Месячный оклад. В прибыль дня не входит — он считается в зарплате за месяц",
        )
        paydays.forEachIndexed { index, payday ->
            if (index > 0) TazaDivider()
            Row(
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair),
                ) {
                    Text(
                        payday.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = Theme.colors.ink,
                    )
                    // The note under the name comes from salaryComment for the payday's month.
                    Text(
                        OwnerSummary.salaryComment(payday.month),
                        style = MaterialTheme.typography.bodySmall,
                        color = Theme.colors.inkFaint,
                    )
                }
                // Shows the full salary, while the dialog offers only the remaining amount.
                Text(
                    MoneyText.format(payday.salary),
                    style = MaterialTheme.typography.bodyMedium.money(),
                    color = Theme.colors.ink,
                )
                // An unpaid remainder gets a pay-out button when allowed; otherwise the receipt status is shown.
                if (payday.rest > 0) {
                    // Without write access, an unpaid row shows no button and no status, only the
                    // salary.
                    if (canGive) {
                        TazaPrimaryButton("Выдать", { onGive(payday) }, fullWidth = false, compact = true)
                    }
                } else if (payday.received) {
                    // Once nothing remains to pay, the pill shows whether the employee confirmed
                    // receipt.
                    StatusPill("получил")
                } else {
                    StatusPill("ждёт «получил»", TazaTone.Warning)
                }
            }
        }
    }
}

/** Day facts under the hero: cars and the average check. */
@Composable
private fun TilesRow(summary: OwnerSummary) {
    // Both tiles read from the day's PeriodReport.
    val r = summary.report.report
    Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base)) {
        TazaStatTile(
            r.orderCount.toString(),
            "Машин",
            Modifier.weight(1f),
            badge = BusinessDate.date(summary.day)?.let { weekdayLabel(it) },
        )
        TazaStatTile(MoneyText.format(r.averageCheck), "Средний чек", Modifier.weight(1f))
    }
}

/** Month-to-date revenue with its growth against the same days of the previous month. */
@Composable
private fun MonthCard(summary: OwnerSummary, onRevenueClick: () -> Unit) {
    // The whole card is the click target for the month revenue trace.
    TazaCard(Modifier.clickable(onClick = onRevenueClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("Выручка за месяц", Modifier.weight(1f))
            PeriodChip(summary.monthPeriod)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
            // Without fill, the amount keeps its natural width and the growth pill sits right
            // after it.
            TazaAmount(
                MoneyText.format(summary.month.revenue),
                Modifier.weight(1f, fill = false),
                style = MaterialTheme.typography.displaySmall,
                unitStyle = MaterialTheme.typography.bodyMedium,
            )
            // Positive growth gets the accent tone, and zero or negative growth the warning tone.
            // Null growth hides the pill.
            summary.growthPercent?.let { StatusPill(signedPercent(it), if (it > 0) TazaTone.Accent else TazaTone.Warning) }
        }
    }
}

@Composable
private fun WeeksCard(
    summary: OwnerSummary,
    week: String?,
    selectedDay: String?,
    onSelectWeek: (String) -> Unit,
    onSelectDay: (String) -> Unit,
) {
    // No week means an empty chart range, so there is nothing to draw.
    week ?: return
    // All week figures and the bars are derived from the summary for the chosen week start.
    TazaCard {
        // Until a bar is tapped the summary's own day is shown when it falls in this week.
        val day = selectedDay ?: summary.day.takeIf { it in OwnerSummary.days(week) }
        // The bars are built once here and used both for the chart and for the selected day's
        // total.
        WeeksCardContent(summary.dayBars(week), day, onSelectDay, summary, week, onSelectWeek)
    }
}

// Content of the weeks card: the week switcher, revenue and growth,
// orders, the selected day's total, and the bar chart.
@Composable
internal fun ColumnScope.WeeksCardContent(
    chartBars: List<TazaBar>,
    selectedDay: String?,
    onSelectDay: (String) -> Unit,
    summary: OwnerSummary,
    selectedWeek: String,
    onSelectWeek: (String) -> Unit,
) {
    // The color palette is read once and reused for every text below.
    val c = Theme.colors

    // The week navigator.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
    ) {
        Text(
            summary.weekTitle(selectedWeek),
            style = MaterialTheme.typography.titleSmall,
            color = c.ink,
            modifier = Modifier.weight(1f),
        )
        // Null at either end of the available weeks, which disables the matching arrow.
        val older = summary.weekBefore(selectedWeek)
        val newer = summary.weekAfter(selectedWeek)
        TazaIconButton(
            TazaIcons.chevronLeft,
            onClick = remember(older, onSelectWeek) { { older?.let(onSelectWeek) } },
            contentDescription = "Предыдущая неделя",
            enabled = older != null,
        )
        TazaIconButton(
            TazaIcons.chevronRight,
            onClick = remember(newer, onSelectWeek) { { newer?.let(onSelectWeek) } },
            contentDescription = "Следующая неделя",
            enabled = newer != null,
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        ) {
            // Without fill, the amount takes its natural width so the delta sits right beside it.
            TazaAmount(
                MoneyText.format(summary.weekRevenue(selectedWeek)),
                style = MaterialTheme.typography.displaySmall,
                unitStyle = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The delta is shown only when weekGrowth has a value for this week.
            summary.weekGrowth(selectedWeek)?.let { TazaDelta(it) }
        }
        // cars(...) formats the week's order count.
        Text(
            cars(summary.weekOrders(selectedWeek)),
            style = MaterialTheme.typography.bodySmall,
            color = c.inkSoft,
        )
    }

    TazaDivider()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Shows a dash when no day is selected and the summary's day is not in this week.
        Text(
            selectedDay?.let { BusinessDate.title(it) } ?: "—",
            style = MaterialTheme.typography.bodySmall,
            color = c.inkSoft,
            modifier = Modifier.weight(1f),
        )
        Text(
            MoneyText.format(chartBars.firstOrNull { it.id == selectedDay }?.value ?: 0L),
            style = MaterialTheme.typography.bodyMedium.money(),
            color = c.ink,
        )
    }

    // A tapped bar reports its id through onSelectDay, which writes selectedDate in the screen.
    TazaBarChart(
        bars = chartBars,
        selection = selectedDay,
        onSelect = onSelectDay,
    )
}

// Shows the share of the day's revenue already paid; nothing is drawn without a ratio.
@Composable
private fun PaidMeterCard(summary: OwnerSummary) {
    // The card is hidden whenever the summary has no paid ratio.
    val ratio = summary.paidRatio ?: return
    TazaCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TazaAmount(
                formatted = "${(ratio * 100.0).roundToInt()} %",
                modifier = Modifier.weight(1f),
            )
            val badge = summary.paidBadge
            // The badge pill is shown only when the summary provides badge text.
            if (badge != null) {
                Text(
                    text = badge,
                    modifier = Modifier
                        .clip(TazaShapes.pill)
                        .background(Theme.colors.surfaceSunken)
                        .padding(horizontal = TazaSpacing.base, vertical = TazaSpacing.snug),
                    color = Theme.colors.inkSoft,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The meter gets the raw ratio, while the headline above shows the rounded percent.
        TazaTickMeter(ratio)
        Text(
            text = "Оплачено за день",
            color = Theme.colors.inkSoft,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Hidden when there is nothing that needs the owner's attention.
@Composable
private fun AttentionCard(summary: OwnerSummary, onShift: () -> Unit) {
    // When attentionCount is 0 the card is not drawn at all.
    if (summary.attentionCount == 0) return
    TazaCard {
        attentionCardContent(summary, onCashClick = onShift)
    }
}

@Composable
private fun ColumnScope.attentionCardContent(summary: OwnerSummary, onCashClick: () -> Unit) {
    TazaSectionHeader(
        "Требует внимания",
        icon = TazaIcons.warning,
    ) {
        StatusPill(summary.attentionCount.toString(), summary.attentionTone)
    }
    // The cash row appears only when the loader computed a difference for this day's shifts.
    summary.cashDiff?.let { cashDiff ->
        TazaDivider()
        Box(Modifier.clickable(onClick = onCashClick)) {
            TazaRow(
                title = "Касса не сошлась",
                subtitle = "Смены за ${BusinessDate.title(summary.day)}",
                icon = TazaIcons.payments,
                chevron = true,
            ) {
                // Typographic minus sign (U+2212) for shortages
                val sign = if (cashDiff > 0) "+" else "−"
                // Shows the magnitude and moves the sign into its own character. For example,
                // -1200 shows as "−" followed by the formatted 1200.
                val amount = if (cashDiff > 0) cashDiff else -cashDiff
                Text(
                    text = "$sign${MoneyText.format(amount)}",
                    color = Theme.colors.danger,
                    style = MaterialTheme.typography.bodyMedium.money(),
                )
            }
        }
    }
    // The pending row shows the unpaid count in its label and the unpaid total as its value.
    if (summary.report.pending.count > 0) {
        TazaDivider()
        TazaLabeledRow(
            label = "Не оплачено: ${summary.report.pending.count}",
            value = MoneyText.format(summary.report.pending.total),
            chevron = true,
            valueColor = Theme.colors.warning,
        )
    }
    // One row per issue. Errors get the error icon in the danger color, and other issues get the
    // info icon in the warning color.
    summary.report.issues.forEach { issue ->
        TazaDivider()
        Row(
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = if (issue.isError) TazaIcons.error else TazaIcons.info,
                contentDescription = null,
                tint = if (issue.isError) Theme.colors.danger else Theme.colors.warning,
                modifier = Modifier.size(16.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)) {
                Text(issue.title, style = MaterialTheme.typography.titleSmall, color = Theme.colors.ink)
                Text(issue.detail, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
            }
        }
    }
}

@Composable
private fun PaymentsCard(report: PeriodReport, summary: OwnerSummary) {
    TazaCard {
        // Lists income by payment type, then each extra method, then pay and expenses for the day.
        TazaSectionHeader(title = "Куда пришли деньги", icon = TazaIcons.card)
        MoneyRow("Наличные", report.byPayment.cash)
        MoneyRow("Kaspi", report.byPayment.kaspi)
        MoneyRow("Карта", report.byPayment.card)
        // Each entry in byMethod gets its own row, labelled as revenue that is not cash on hand.
        for (m in report.byMethod) MoneyRow(m.name, m.amount, subtitle = "выручка, не касса")
        // The unspecified-payment row appears only for a positive amount, in the warning color.
        if (report.byPayment.unknown > 0) {
            MoneyRow(
                "Не указано",
                report.byPayment.unknown,
                color = Theme.colors.warning,
            )
        }
        TazaDivider()
        // Shows the accrued payroll, the same figure as in the hero card.
        MoneyRow("Зарплата за день", report.payroll.totalAccrued)
        // Строка выдачи после смен показывается, только когда выдано больше нуля.
        if (summary.paidOut > 0) {
            MoneyRow("Выдано после смен", summary.paidOut)
        }
        // The same expenses total that the hero card shows.
        MoneyRow("Расходы", report.expensesTotal)
        Text(
            "Проценты с машин и оплата за смены. Месячный оклад в день не входит — он в зарплате за месяц",
            style = MaterialTheme.typography.bodySmall,
            color = Theme.colors.inkFaint,
        )
    }
}

@Composable
private fun LinksCard(controller: NavHostController) {
    // Four navigation rows with dividers between them. Each row opens one route on the given
    // controller.
    TazaCard(spacing = TazaSpacing.snug, padding = TazaSpacing.hair) {
        HomeLink("Отчёт за период", TazaIcons.report) { controller.navigate("report/detail") }
        TazaDivider()
        HomeLink("Зарплата", TazaIcons.money) { controller.navigate("payroll/detail") }
        TazaDivider()
        HomeLink("Расходы", TazaIcons.expense) { controller.navigate("expenses") }
        TazaDivider()
        HomeLink("Смена и касса", TazaIcons.schedule) { controller.navigate("shift/detail") }
    }
}

@Composable
private fun HomeLink(title: String, icon: ImageVector, onClick: () -> Unit) {
    // The click handler comes before the padding, so the padded area is part of the touch target.
    // The minimum height gives each link at least 52dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = TazaSpacing.snug, vertical = TazaSpacing.snug),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Only the row's visuals, with title, icon and chevron; the surrounding Box handles the
        // click.
        TazaRow(
            title = title,
            icon = icon,
            chevron = true,
        )
    }
}
