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
import androidx.compose.runtime.rememberCoroutineScope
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
    var month by remember { mutableStateOf(BusinessDate.today()) }
    var state by remember { mutableStateOf<Loadable<AdvancesResponse>>(Loadable.Idle) }
    var showForm by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Advance?>(null) }
    // Keyed on month so the period is rebuilt only when the month changes; LaunchedEffect below
    // restarts on the new period and cancels the previous load.
    val period = remember(month) { Period.month(month) }

    // Shows the cached response first, then replaces it with fresh data from the server.
    suspend fun load() {
        val key = "advances:${period.from}"
        // A cached response is shown at once; Loading is set only when nothing is cached, so a
        // refresh keeps the old rows on screen instead of flashing a spinner.
        model.cachedResponse<AdvancesResponse>(key)?.let { state = Loadable.Loaded(it) }
        if (state.valueOrNull == null) state = Loadable.Loading
        runCatching {
            val response = model.api.json.decodeFromString(
                AdvancesResponse.serializer(),
                model.api.sendText(HttpMethod.Get, "/advances", mapOf("from" to period.from, "to" to period.to)),
            )
            // load() is a local function closing over the current period, so this guard compares
            // against the key built above and only drops a response if the period captured at call
            // time has changed.
            if (key != "advances:${period.from}") return
            model.cacheResponse(key, response)
            state = Loadable.Loaded(response)
        }.onFailure { throwable ->
            model.handle(throwable)?.takeIf { it.isNotEmpty() }?.let { state = Loadable.Failed(it) }
        }
    }
    LaunchedEffect(period) { load() }

    TazaLocked(
        locked = !model.seesFinance,
        message = "Деньги мойки открывает владелец. Попросите его включить доступ к финансам в «Сотрудниках».",
    ) {
        TazaScreen(title = "Авансы", onBack = onBack, refresh = { load() }) {
            item {
                TazaMonthStepper(
                    title = period.title,
                    canStepForward = !BusinessDate.isSameMonth(month, BusinessDate.today()),
                    onStep = { month = month.plusMonths(it.toLong()) },
                )
            }
            item { LoadableContent(state = state, onRetry = { scope.launch { load() } }) { response ->
                if (model.canWrite) TazaAddButton("Новый аванс", { showForm = true })
                // The total counts every row, repayments included, as the amounts arrive from the
                // server.
                val total = response.rows.sumOf { it.amount }
                TazaMetricCard("Авансов за период", MoneyText.format(total))
                if (response.rows.isEmpty()) {
                    TazaEmptyState(
                        title = "Авансов нет",
                        icon = TazaIcons.Download,
                        message = "Аванс уменьшает сумму к выплате в конце месяца.",
                    )
                } else {
                    TazaCard {
                        val rows = response.rows
                        rows.forEachIndexed { index, advance ->
                            if (index > 0) TazaDivider()
                            TazaRow(
                                title = advance.employeeName,
                                subtitle = listOfNotNull(
                                    ("Вернул долг").takeIf { advance.isRepayment },
                                    BusinessDate.title(advance.date),
                                    advance.comment,
                                ).joinToString(" · "),
                                icon = TazaIcons.Person,
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                                    MoneyValue(advance.amount)
                                    if (model.canWrite) {
                                        TazaIconButton(TazaIcons.Delete, { selected = advance }, contentDescription = "Удалить аванс", tone = TazaTone.Danger)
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
            onConfirm = { scope.launch { deleteAdvance(model, advance, period) { state = it } } },
            onDismiss = { selected = null },
        )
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
    // When exactly one employee is offered, that employee is preselected; otherwise the field
    // starts empty and blocks confirmation.
    var employeeId by remember { mutableStateOf(employees.singleOrNull()?.id.orEmpty()) }
    var amount by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(BusinessDate.today()) }
    var comment by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    TazaSheet(
        title = "Новый аванс",
        onDismiss = onDismiss,
        onConfirm = {
            val amountValue = parseMoney(amount) ?: return@TazaSheet
            saving = true
            scope.launch { saveAdvance(model, amountValue, onSaved, employeeId, date, comment, { error = it }) { saving = it } }
        },
        canConfirm = employeeId.isNotEmpty() && parseMoney(amount) != null,
        saving = saving,
    ) {
        TazaCard {
            TazaFormField("Мойщик") {
                TazaMenuField(employees.map { it.id to it.name }, employeeId, { employeeId = it })
            }
            TazaFormField("Сумма, ₸") {
                TazaTextField(amount, { amount = it }, placeholder = "0", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), style = MaterialTheme.typography.titleMedium.money())
            }
            TazaDivider()
            DayPickerRow(title = "Дата", selected = date, onSelect = { date = it })
            TazaFormField("Комментарий") {
                TazaTextField(comment, { comment = it }, placeholder = "Необязательно")
            }
        }
        error?.let { TazaNotice(it, TazaIcons.Warning, tone = TazaTone.Danger) }
    }
}
