package kz.seltetia.android.feature.finance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaIconButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaMetricCard
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.ReadOnlyNotice
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.Expense
import kz.seltetia.android.core.network.ExpenseType
import kz.seltetia.android.core.network.ExpensesResponse

@Composable
fun ExpensesScreen(
    controller: NavHostController,
    model: AppViewModel,
) {
    val scope = rememberCoroutineScope()
    // Starts in Loading so the first frame shows progress until the effect's first reload.
    val state = remember { mutableStateOf<Loadable<ExpensesResponse>>(Loadable.Loading) }
    val showAddDialog = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<Expense?>(null) }
    var period by remember { mutableStateOf(Period.thisMonth()) }

    // Keyed on period, so picking a new period cancels the running effect and reloads for the new
    // range.
    LaunchedEffect(period) {
        reloadExpenses(scope, period, model, state)
    }

    FinanceScaffold(
        title = "Расходы",
        model = model,
        period = period,
        onPeriod = { period = it },
        onBack = { controller.popBackStack() },
    ) {
        item {
            // Retry reloads with the period current at the time of the tap, not the one that
            // failed.
            LoadableContent(state.value, { reloadExpenses(scope, period, model, state) }) { expenses ->
                if (model.canWrite) TazaAddButton("Новый расход", onClick = { showAddDialog.value = true })
                val total = expenses.rows.sumOf { it.amount }
                val fixed = expenses.rows.filter { it.type == ExpenseType.FIXED }.sumOf { it.amount }
                Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base), verticalAlignment = Alignment.Top) {
                    TazaMetricCard("Постоянные", MoneyText.format(fixed), modifier = Modifier.weight(1f))
                    // Variable is whatever is not FIXED, taken as the remainder: a total of 100
                    // 000 with 60 000 fixed shows 40 000 variable.
                    TazaMetricCard("Переменные", MoneyText.format(total - fixed), modifier = Modifier.weight(1f))
                }
                TazaCard {
                    // Danger colour only for a positive total; zero or a negative sum keeps the
                    // default colour.
                    MoneyRow("Итого за период", total, bold = true, color = if (total > 0) Theme.colors.danger else null)
                }
                if (expenses.rows.isEmpty()) {
                    TazaEmptyState("Расходов нет", TazaIcons.expense, description = "Расходы вычитаются из выручки в отчёте о прибыли.")
                } else {
                    TazaCard {
                        expenses.rows.forEachIndexed { index, expense ->
                            if (index > 0) {
                                TazaDivider()
                            }
                            TazaRow(
                                title = expense.category,
                                subtitle = listOfNotNull(BusinessDate.title(expense.date), expense.comment).joinToString(" · "),
                                icon = if (expense.isRecurring) TazaIcons.repeat else TazaIcons.expense,
                                trailing = {
                                    Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug), verticalAlignment = Alignment.CenterVertically) {
                                        MoneyValue(expense.amount)
                                        if (model.canWrite) {
                                            // The delete control exists only for users who can
                                            // write; read-only users see the amount alone.
                                            TazaIconButton(TazaIcons.delete, { deleteExpense(expense, pendingDelete) }, contentDescription = "Удалить расход", tone = TazaTone.Danger)
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
                TazaCard {
                    // Only active templates are counted; inactive ones stay listed on the
                    // templates screen.
                    val activeTemplates = expenses.templates.count { it.isActive }
                    TazaRow(
                        title = "Шаблоны ежемесячных",
                        subtitle = "Активных: $activeTemplates",
                        icon = TazaIcons.repeat,
                        chevron = true,
                        modifier = Modifier.clickable { controller.navigate("expenses/templates") },
                    )
                }
                // The notice closes the content so read-only users learn why the add and delete
                // controls are absent.
                if (!model.canWrite) ReadOnlyNotice()
            }
        }
    }
}
