package kz.seltetia.android.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaLocked
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.network.Payday
import kz.seltetia.android.core.network.Trace
import kz.seltetia.android.feature.finance.TraceSheet

@Composable
fun OwnerHomeScreen(model: AppViewModel, navController: NavHostController) {
    // Главный экран владельца: по умолчанию сегодня салона, при наличии
    // доступен и «вчера».
    val scope = rememberCoroutineScope();
    // Only 1 selects yesterday; every other value means today.
    val selectedDay = remember { mutableStateOf(0) };
    val summary = remember { mutableStateOf<Loadable<OwnerSummary>>(Loadable.Idle) };
    val trace = remember { mutableStateOf<Trace?>(null) };
    val selectedWeek = remember { mutableStateOf<String?>(null) };
    val selectedDate = remember { mutableStateOf<String?>(null) };
    val payday = remember { mutableStateOf<Payday?>(null) };
    // В демо дата начала работы салона не учитывается.
    val startedOn = if (DemoData.isEnabled()) null else model.startedOn;
    val dayStart = model.dayStart;

    // Checked against the business today, which depends on dayStart, so the boundary need not be
    // calendar midnight.
    val hasYesterday = OwnerSummary.hasYesterday(BusinessDate.string(BusinessDate.today(dayStart)), startedOn);
    // «Вчера» считается выбранным, только пока оно доступно.
    val yesterdaySelected = (selectedDay.value == 1) && hasYesterday;
    // Recomputed only when the selection or dayStart changes; while both stay the same, the same
    // date string is kept.
    val day = remember(yesterdaySelected, dayStart) {
        val today = BusinessDate.today(dayStart);
        BusinessDate.string(if (yesterdaySelected) today.minusDays(1) else today)
    };

    // Keyed on day, so switching between today and yesterday, or a change of dayStart, cancels the
    // running load and starts a new one.
    LaunchedEffect(day) {
        ownerHomeScreenLoad(day, model, startedOn, selectedWeek, summary, dayStart)
    }

    // Без доступа к финансам экран закрыт заглушкой.
    TazaLocked(
        hidden = !model.seesFinance,
        reason = FINANCE_LOCK_REASON
    ) {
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

    // The sheet is shown only while trace is set; closing it clears trace.
    trace.value?.let { t -> TraceSheet(t) { setTrace(trace, null) } };
    // The dialog stays open while payday is set. Confirming passes the current day and filters so
    // the summary can be reloaded for the same view.
    payday.value?.let { p ->
        TazaConfirmDialog(
            title = "Выдать",
            message = "Выдать ${p.name} ${MoneyText.format(p.rest)}? Вычтется из зарплаты за месяц",
            confirmLabel = "Выдать",
            onConfirm = { confirmPayday(scope, model, p, day, startedOn, selectedWeek, summary, dayStart) },
            onDismiss = { setPayday(payday, null) },
            false
        )
    }
}

private const val FINANCE_LOCK_REASON =
    "Деньги мойки открывает владелец. Попросите его включить доступ к финансам в «Сотрудниках».";
