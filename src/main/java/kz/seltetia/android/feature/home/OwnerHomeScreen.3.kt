package kz.seltetia.android.feature.home

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.Routes
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSegmentedControl
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.network.Payday
import kz.seltetia.android.core.network.Trace
import kz.seltetia.android.feature.locations.TazaLocations

@Composable
fun OwnerHomeScreen(baseUrl: String, model: AppViewModel, token: String, tenantId: String, dataVersion: Int, controller: NavHostController) {
    val scope = rememberCoroutineScope()
    var loadable by remember { mutableStateOf<Loadable<OwnerSummary>>(Loadable.Idle) }
    var isTeam by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(0) }   // 0 — Сегодня, 1 — Вчера
    var selectedWeek by remember { mutableStateOf<String?>(null) }   // week start-date
    var secondWeek by remember { mutableStateOf<String?>(null) }    // second week for comparison
    var trace by remember { mutableStateOf<Trace?>(null) }    // single tap-to-see-formula screen
    var payday by remember { mutableStateOf<Payday?>(null) } // open payday details screen
    // The "Сегодня / Вчера" tabs appear only after a load reports a team through the reload
    // callback.
    val showsTabs = isTeam
    val showsYesterday = tab == 1
    fun reload() = reloadOwnerHome(baseUrl, model, token, loadable, { loadable = it }, selectedWeek, { selectedWeek = it }, secondWeek, { secondWeek = it }, dataVersion, { p -> isTeam = p })
    // Load (and re-load when token/tenant changes).
    LaunchedEffect(baseUrl, token, tenantId) { reload() }
    // Reload quietly when a shift is edited elsewhere in the app.
    LaunchedEffect(dataVersion) { if (dataVersion > 0) reload() }
    // Auto-refresh: while the app is in the foreground, re-load the summary every 90s.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed like the initial load, so a token or tenant change restarts the timer with the new
    // credentials and never reuses old ones.
    LaunchedEffect(baseUrl, token, tenantId) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The delay comes before the reload, so the first refresh happens 90s after resuming,
            // not right away. Leaving RESUMED cancels the loop, and returning starts a fresh 90s
            // count.
            while (true) { delay(90_000); reload() }
        }
    }

    TazaScreen(
        title = "Сводка",
        onRefresh = { refreshSummary(baseUrl, model, token, loadable, { loadable = it }, selectedWeek, { selectedWeek = it }, dataVersion) },
        header = {
            // Business/location switcher.
            if (TazaLocations.showsSwitcher(model.isOwner, model.locations)) {
                LocationSwitcher(label = model.tenantName, onClick = { controller.navigate("locations") })
            }
            // "Сегодня / Вчера" tabs; switching clears the compared week.
            if (showsTabs) {
                TazaSegmentedControl(
                    labels = listOf("Сегодня", "Вчера"),
                    selectedIndex = if (showsYesterday) 1 else 0,
                    onSelect = { tab = it; secondWeek = null },
                    modifier = Modifier.padding(horizontal = TazaSpacing.loose, vertical = TazaSpacing.snug),
                )
            }
        },
    ) {
        item {
            // Reads the state once, so the content and its retry see the same load state in this
            // pass.
            val loadState = loadable
            // Runs in the composition's scope, so a retry still in flight is cancelled when the
            // screen leaves composition.
            val retry: () -> Unit = { scope.launch { refreshSummary(baseUrl, model, token, loadable, { loadable = it }, selectedWeek, { selectedWeek = it }, dataVersion) } }
            LoadableContent(loadable = loadState, onRetry = retry) { s ->
                DayCard(s, onProfitClick = { trace = s.report.report.traces.profit })
                if (s.dayShifts.isNotEmpty()) DayShiftsCard(s.dayShifts) { controller.navigate(Routes.shift(it)) }
                if (s.paydays.isNotEmpty()) PaydaysCard(s.paydays, canPay = model.canWrite, onPay = { payday = it })
                TilesRow(s)
                MonthCard(s, onRevenueClick = { trace = s.month.traces.revenue })
                // Falls back from the user's pick to the server's default and then to the latest
                // week start. It stays null only when the summary has no weeks.
                val sel = selectedWeek ?: s.defaultSelectedWeek ?: s.weekStarts.lastOrNull()
                val sec = secondWeek
                // A new selected week drops the comparison week, so a stale pair is never shown.
                WeeksCard(s, sel, sec, { selectedWeek = it; secondWeek = null }, { secondWeek = it })
                PaidMeterCard(s)
                AttentionCard(s) { controller.navigate("shift/detail") }
                PaymentsCard(s)
                LinksCard(controller)
            }
        }
    }
}

// Starts loading the records behind [p] into [shifts] and [traces].
private fun launchPaydayDetails(
    scope: CoroutineScope, model: AppViewModel, p: Payday,
    home: String, ownToken: String,
    shifts: MutableState<List<EmployeeShift>?>, traces: MutableState<PaydayTraces?>, since: Int,
) { scope.launch { loadPaydayDetails(model, p, home, ownToken, shifts, traces, since) } }
