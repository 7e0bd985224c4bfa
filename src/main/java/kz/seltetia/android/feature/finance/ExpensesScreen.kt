package kz.seltetia.android.feature.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.EmptyBanner
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.PeriodPicker
import kz.seltetia.android.core.designsystem.SectionHeader
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaColors
import kz.seltetia.android.core.designsystem.TazaLocked
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScaffold
import kz.seltetia.android.core.designsystem.stateItems
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.Expense
import kz.seltetia.android.core.network.ExpensesResponse

@Composable
fun ExpensesScreen(model: AppViewModel, navController: NavHostController, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var monthAnchor by remember { mutableStateOf(BusinessDate.today()) }
    var data by remember { mutableStateOf<Loadable<ExpensesResponse>>(Loadable.Idle) }
    var showAdd by remember { mutableStateOf(false) }
    var toDelete by remember { mutableStateOf<Expense?>(null) }
    // Keyed on monthAnchor, so the same Period instance is kept until the month changes and the
    // LaunchedEffect below is not restarted on every recomposition.
    val period = remember(monthAnchor) { Period.month(monthAnchor) }

    // Reloads the expenses of the selected month into data.
    suspend fun load() {
        // Set before the request so stateItems shows the loading state, including on reloads after
        // adding or deleting an expense.
        data = Loadable.Loading
        try {
            data = Loadable.Success(model.api.expenses(period.from, period.to))
        } catch (t: Throwable) { data = Loadable.Failed(t.message ?: "Ошибка сети") }
    }

    // Restarts when the month changes, which cancels the previous load and fetches the new month.
    LaunchedEffect(period) {
        load()
    }

    TazaLocked(
        locked = !model.seesFinance,
        lockedMessage = "Деньги мойки открывает владелец. Попросите его включить доступ к финансам в «Сотрудниках».",
    ) {
        TazaScaffold(
            currentRoute = "more",
            brandTitle = "TazaSide",
            title = "Расходы",
            school = model.school,
            navController = navController,
            onBack = onBack,
            onCreate = { showAdd = true },
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Stepping the month only moves the anchor; the period and the reload follow from
                // it.
                item { PeriodPicker(period.title, { monthAnchor = monthAnchor.minusMonths(1) }, { monthAnchor = monthAnchor.plusMonths(1) }) }
                stateItems(data) { list ->
                    val bySource = list.expenses.groupBy { it.sourceId }
                    item { SectionHeader("Прямая себестоимость") }
                    bySource.forEach { (source, sourceExpenses) ->
                        item { SectionHeader(source.uppercase()) }
                        items(sourceExpenses) { expense ->
                            TazaRow(
                                title = expense.category,
                                subtitle = if (expense.note.isNotBlank()) expense.note else BusinessDate.title(expense.date),
                                amount = MoneyText.format(expense.amount),
                                onClick = { toDelete = expense },
                            )
                        }
                    }
                    // The section header above is still shown when the month has no expenses; only
                    // this banner marks the empty case.
                    if (list.expenses.isEmpty()) item { EmptyBanner("За месяц расходов нет.") }
                    item {
                        TazaCard {
                            Text("Итого за месяц", color = TazaColors.Muted)
                            Text(MoneyText.format(list.summary.totalExpenses), fontSize = 26.sp, fontWeight = FontWeight.Black)
                            PdfExportButton(ExportKind.EXPENSES, Period.month(monthAnchor), onBack, model)
                        }
                    }
                }
            }
        }
    }
    // Categories come from the last successful load and are empty while loading or after a
    // failure. Saving closes the sheet and reloads the month.
    if (showAdd) ExpenseFormSheet(model, data.valueOrNull?.categories.orEmpty(), { showAdd = false }) { showAdd = false; scope.launch { load() } }
    toDelete?.let { expense ->
        TazaConfirmDialog(
            title = "Удалить расход?",
            message = "${expense.category} · ${MoneyText.format(expense.amount)} от ${BusinessDate.title(expense.date)}",
            confirmLabel = "Удалить",
            onConfirm = {
                scope.launch {
                    // The list is reloaded only after a successful delete; a failed delete leaves
                    // the list unchanged.
                    runCatching { model.api.deleteExpense(expense.id) }.onSuccess { load() }
                }
            },
            onDismiss = { toDelete = null },
        )
    }
}
