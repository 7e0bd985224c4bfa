/*
 * Shows a month's employee advances with their total, and lets users with write access add or
 * delete them. AdvancesScreen keeps the chosen month and a single Loadable state holder. That
 * holder is filled by loadAdvances and also handed to deleteAdvance. loadAdvances first shows a
 * cached reply keyed by the month's start, then fetches fresh data. It drops any reply whose month
 * is no longer on screen. AdvanceFormSheet collects one new advance and calls back so the screen
 * reloads after a save.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.ReadOnlyNotice
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIconButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLocked
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaMetricCard
import kz.seltetia.android.core.designsystem.TazaMonthStepper
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.Advance
import kz.seltetia.android.core.network.AdvancesResponse
import kz.seltetia.android.core.network.NamedRef

@Composable
fun AdvancesScreen(model: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var month by remember { mutableStateOf(model.businessToday) }
    val loadState = remember { mutableStateOf<Loadable<AdvancesResponse>>(Loadable.Idle) }
    // Read-only view for the UI; loaders get loadState itself so they can replace its value.
    val state by loadState
    var showForm by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Advance?>(null) }
    // Recomputed only when month changes, so LaunchedEffect below restarts once per month step.
    val period = remember(month) { Period.month(month) }

    // Loads started outside the effect below drop a reply for a month no longer shown.
    val currentPeriod = rememberUpdatedState(period)
    // Refresh, retry and post-save reloads all go through this, passing the live period as the
    // staleness check, unlike the effect's default.
    suspend fun load() = loadAdvances(period, model, loadState) { currentPeriod.value }
    LaunchedEffect(period) { load() }

    TazaLocked(
        locked = !model.seesFinance,
        message = "Деньги мойки открывает владелец. Попросите его включить доступ к финансам в «Сотрудниках».",
    ) {
        TazaScreen(title = "Авансы", onBack = onBack, onRefresh = { load() }) {
            item {
                // Forward steps are disabled in the current business month, so the user cannot
                // move past today's month.
                TazaMonthStepper(
                    title = period.title,
                    canGoForward = !BusinessDate.isSameMonth(month, model.businessToday),
                    onStep = { month = month.plusMonths(it.toLong()) },
                )
            }
            item { LoadableContent(state = state, onRetry = { scope.launch { load() } }) { response ->
                if (model.canWrite) TazaAddButton("Новый аванс", { showForm = true })
                // An empty row list sums to zero, so the card still shows a total for a month with
                // no advances.
                val total = response.rows.sumOf { it.amount }
                TazaMetricCard("Авансов за период", MoneyText.format(total))
                if (response.rows.isEmpty()) {
                    TazaEmptyState(
                        title = "Авансов нет",
                        icon = TazaIcons.download,
                        description = "Аванс уменьшает сумму к выплате в конце месяца.",
                    )
                } else {
                    TazaCard {
                        val rows = response.rows
                        rows.forEachIndexed { index, advance ->
                            if (index > 0) TazaDivider()
                            // Null parts are left out before joining, so an ordinary advance with
                            // no comment shows just its date title.
                            TazaRow(
                                title = advance.employeeName,
                                subtitle = listOfNotNull(
                                    ("Вернул долг").takeIf { advance.isRepayment },
                                    BusinessDate.title(advance.date),
                                    advance.comment,
                                ).joinToString(" · "),
                                icon = TazaIcons.person,
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                                    MoneyValue(advance.amount)
                                    if (model.canWrite) {
                                        // This only marks the advance for deletion; nothing is
                                        // deleted until the dialog below is confirmed.
                                        TazaIconButton(TazaIcons.delete, { selected = advance }, contentDescription = "Удалить аванс", tone = TazaTone.Danger)
                                    }
                                }
                            }
                        }
                    }
                }
                if (!model.canWrite) ReadOnlyNotice()
            } }
        }
    }
    if (showForm) {
        // Employees come from the loaded response, so while loading or after a failure the picker
        // list is empty.
        AdvanceFormSheet(
            model = model,
            employees = state.valueOrNull?.employees.orEmpty(),
            onDismiss = { showForm = false },
            onSaved = { showForm = false; scope.launch { load() } },
        )
    }
    selected?.let { advance ->
        TazaConfirmDialog(
            title = "Удалить аванс?",
            message = "${advance.employeeName} · ${MoneyText.format(advance.amount)} от ${BusinessDate.title(advance.date)}",
            confirmLabel = "Удалить",
            onConfirm = { selected = null; scope.launch { deleteAdvance(model, advance, period, loadState) } },
            onDismiss = { selected = null },
        )
    }
}

// Shows the cached response first, then replaces it with fresh data from the server.
internal suspend fun loadAdvances(
    period: Period,
    model: AppViewModel,
    loadState: MutableState<Loadable<AdvancesResponse>>,
    current: () -> Period = { period },
) {
    var state by loadState
    // The key uses only the period start, so for example two loads of the same month share one
    // cache entry.
    val key = "advances:${period.from}"
    // A cached reply is shown straight away and the network call then runs regardless.
    model.cachedResponse<AdvancesResponse>(key)?.let { state = Loadable.Loaded(it) }
    // Loading is set only when nothing is shown yet, so a refresh over cached data keeps the rows
    // visible.
    if (state.valueOrNull == null) state = Loadable.Loading
    runCatching {
        val response = model.api.json.decodeFromString(
            AdvancesResponse.serializer(),
            model.api.sendText(HttpMethod.Get, "/advances", mapOf("from" to period.from, "to" to period.to), null),
        )
        // The month may have changed while the request was in flight; a reply for another
        // month is dropped so it cannot overwrite the one now shown.
        if (key != "advances:${current().from}") return
        model.cacheResponse(key, response)
        state = Loadable.Loaded(response)
    }.onFailure { throwable ->
        model.handle(throwable)?.takeIf { it.isNotEmpty() }?.let { state = Loadable.Failed(it) }
    }
}

@Composable
private fun AdvanceFormSheet(
    model: AppViewModel,
    employees: List<NamedRef>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Preselects the employee only when exactly one exists: with one entry its id is used, with
    // two or more the id is empty and saving stays disabled. remember has no key, so later changes
    // to employees do not redo this.
    val employeeIdState = remember { mutableStateOf(employees.singleOrNull()?.id.orEmpty()) }
    var employeeId by employeeIdState
    var amount by remember { mutableStateOf("") }
    val dateState = remember { mutableStateOf(model.businessToday) }
    var date by dateState
    val commentState = remember { mutableStateOf("") }
    var comment by commentState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    TazaSheet(
        title = "Новый аванс",
        onDismiss = onDismiss,
        onPrimary = {
            val amountValue = parseMoney(amount) ?: return@TazaSheet
            saving = true
            scope.launch { saveAdvance(model, amountValue, onSaved, employeeIdState, dateState, commentState, errorState, savingState) }
        },
        primaryEnabled = employeeId.isNotEmpty() && parseMoney(amount) != null,
        primaryLoading = saving,
    ) {
        TazaCard {
            TazaFormField("Мойщик") {
                TazaMenuField(employees.map { it.id to it.name }, employeeId, { employeeId = it })
            }
            TazaFormField("Сумма, ₸") {
                TazaTextField(amount, { amount = it }, placeholder = "0", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), textStyle = MaterialTheme.typography.titleMedium.money())
            }
            TazaDivider()
            DayPickerRow(label = "Дата", value = date, onChange = { date = it })
            TazaFormField("Комментарий") {
                TazaTextField(comment, { comment = it }, placeholder = "Необязательно")
            }
        }
        // Shown only once errorState holds a message.
        error?.let { TazaNotice(it, TazaIcons.warning, tone = TazaTone.Danger) }
    }
}
