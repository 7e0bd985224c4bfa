/*
 * Builds the monthly expenses screen in Compose and loads its data. expensesScreenLoad fills a
 * shared Loadable state first from a per-month cache, then from the /expenses endpoint. The
 * pull-to-refresh and the retry both pass a lambda that reads the month state at call time, so a
 * reply for a month no longer shown is discarded. ExpensesList derives fixed, variable and total
 * sums from the loaded rows, and its taps only set hoisted states or navigate. The template form
 * body likewise just binds its fields to states owned by the caller.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavHostController
import io.ktor.http.HttpMethod
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.ReadOnlyNotice
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIconButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaMetricCard
import kz.seltetia.android.core.designsystem.TazaMonthStepper
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.Expense
import kz.seltetia.android.core.network.ExpenseCategory
import kz.seltetia.android.core.network.ExpenseType
import kz.seltetia.android.core.network.ExpensesResponse

// Shows the cached expenses for the period first, then reloads them from the API.
internal suspend fun expensesScreenLoad(
    period: Period,
    model: AppViewModel,
    state: MutableState<Loadable<ExpensesResponse>>,
    current: () -> Period = { period },
) {
    // The key uses only period.from, and the same string is rebuilt from current() after the
    // request to detect a month change.
    val key = "expenses:${period.from}"
    val cached = model.cachedResponse<ExpensesResponse>(key)
    if (cached != null) state.value = Loadable.Loaded(cached)
    // Loading is set only when nothing is held, so cached data, or data left from an earlier load,
    // stays on screen during the refresh instead of a spinner.
    if (state.value.valueOrNull == null) state.value = Loadable.Loading
    try {
        val api = model.api
        val text = api.sendText(HttpMethod.Get, "/expenses", mapOf("from" to period.from, "to" to period.to), null)
        // A decoding failure lands in the same catch as a network error.
        val data = api.json.decodeFromString(ExpensesResponse.serializer(), text)
        // Drops the response if the period changed while it was loading
        if (key != "expenses:${current().from}") return
        // Caching comes after the staleness check, so a reply for an abandoned month is neither
        // cached nor shown.
        model.cacheResponse(key, data)
        state.value = Loadable.Loaded(data)
    } catch (error: Throwable) {
        // Failed is set only when handle returns a non-empty message; null or empty leaves the
        // previous state in place.
        model.handle(error)?.takeIf { it.isNotEmpty() }?.let { state.value = Loadable.Failed(it) }
    }
}

/**
 * Holds no state of its own: the caller passes every MutableState, period drives the title and
 * refresh request, and month drives the stepper.
 */
@Composable
fun ExpensesScreenContent(
    onBack: () -> Unit,
    period: Period,
    model: AppViewModel,
    scope: CoroutineScope,
    controller: NavHostController,
    state: MutableState<Loadable<ExpensesResponse>>,
    month: MutableState<LocalDate>,
    selectedExpense: MutableState<Expense?>,
    dialogOpen: MutableState<Boolean>
) {
    // Refresh requests the period passed in but checks staleness against
    // Period.month(month.value), so if the stepper moved meanwhile the reply is dropped.
    TazaScreen("Расходы", onRefresh = { expensesScreenLoad(period, model, state) { Period.month(month.value) } }, onBack = onBack) {
        item {
            // The flag is true unless month.value falls in the same month as model.businessToday;
            // the step is added in months, e.g. -1 from March gives February.
            TazaMonthStepper(period.title, !BusinessDate.isSameMonth(month.value, model.businessToday)) { month.value = month.value.plusMonths(it.toLong()) }
        }
        item {
            ExpensesList(scope, period, model, state, selectedExpense, dialogOpen, controller, month)
        }
    }
}

@Composable
private fun ExpensesList(
    scope: CoroutineScope,
    period: Period,
    model: AppViewModel,
    state: MutableState<Loadable<ExpensesResponse>>,
    selectedExpense: MutableState<Expense?>,
    dialogOpen: MutableState<Boolean>,
    controller: NavHostController,
    month: MutableState<LocalDate>,
) {
    // Retry reloads with the period current at the time of the tap, not the one that
    // failed; its reply is dropped once another month is shown.
    LoadableContent(state.value, { scope.launch { ExpensesReloadAction(period, model, state) { Period.month(month.value) }() } }) { expenses ->
        if (model.canWrite) TazaAddButton("Новый расход", onClick = { dialogOpen.value = true })
        // Everything not FIXED counts as variable via total minus fixed; e.g. rows of 5000 FIXED
        // and 1200 of another type show 5000 and 1200 with a total of 6200.
        val total = expenses.rows.sumOf { it.amount }
        val fixed = expenses.rows.filter { it.type == ExpenseType.FIXED }.sumOf { it.amount }
        Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base), verticalAlignment = Alignment.Top) {
            TazaMetricCard("Постоянные", MoneyText.format(fixed), modifier = Modifier.weight(1f))
            TazaMetricCard("Переменные", MoneyText.format(total - fixed), modifier = Modifier.weight(1f))
        }
        TazaCard {
            // The danger colour applies only to a positive total; zero passes null and keeps the
            // default colour.
            MoneyRow("Итого за период", total, emphasized = true, color = if (total > 0) Theme.colors.danger else null)
        }
        if (expenses.rows.isEmpty()) {
            TazaEmptyState("Расходов нет", TazaIcons.expense, description = "Расходы вычитаются из выручки в отчёте о прибыли.")
        } else {
            TazaCard {
                // A divider goes before every row except the first, so n rows get n−1 dividers.
                expenses.rows.forEachIndexed { index, expense ->
                    if (index > 0) {
                        TazaDivider()
                    }
                    // The subtitle joins the date title and comment with " · "; listOfNotNull
                    // drops a null comment, leaving just the date.
                    TazaRow(
                        title = expense.category,
                        subtitle = listOfNotNull(BusinessDate.title(expense.date), expense.comment).joinToString(" · "),
                        icon = if (expense.isRecurring) TazaIcons.repeat else TazaIcons.expense,
                        trailing = {
                            Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug), verticalAlignment = Alignment.CenterVertically) {
                                MoneyValue(expense.amount)
                                if (model.canWrite) {
                                    // Tapping delete only stores the expense in selectedExpense;
                                    // no request is sent from here.
                                    TazaIconButton(TazaIcons.delete, { selectedExpense.value = expense }, contentDescription = "Удалить расход", tone = TazaTone.Danger)
                                }
                            }
                        },
                    )
                }
            }
        }
        TazaCard {
            // Only templates with isActive set are counted; inactive ones are left out of the
            // subtitle number.
            val activeTemplates = expenses.templates.count { it.isActive }
            TazaRow(
                title = "Шаблоны ежемесячных",
                subtitle = "Активных: $activeTemplates",
                icon = TazaIcons.repeat,
                chevron = true,
                modifier = Modifier.clickable { controller.navigate("expenses/templates") },
            )
        }
        // The add button, the delete buttons and this notice all key on the same canWrite, so
        // read-only users see only the notice.
        if (!model.canWrite) ReadOnlyNotice()
    }
}

// Sheet body of the expense template form: category (or a new one), amount, day of month and comment.
@Composable
internal fun ColumnScope.ExpenseTemplateFormSheetContent(
    categories: List<ExpenseCategory>,
    categoryId: MutableState<String>,
    newCategoryName: MutableState<String>,
    amount: MutableState<String>,
    dayOfMonth: MutableState<Int>,
    comment: MutableState<String>,
    error: MutableState<String?>,
) {
    TazaCard {
        TazaFormField("Категория") {
            // Options are id-to-label pairs: the empty id stands for nothing chosen and "new"
            // switches on the name field below.
            TazaMenuField(
                listOf("" to "Выберите") + categories.map { it.id to it.name } + ("new" to "Новая категория…"),
                categoryId.value,
                { categoryId.value = it },
            )
        }
        // The name field shows only while "new" is selected; choosing another category hides it
        // but keeps newCategoryName's text.
        if (categoryId.value == "new") {
            TazaFormField("Название категории") {
                TazaTextField(newCategoryName.value, { newCategoryName.value = it }, placeholder = "Например, Аренда")
            }
        }
        TazaFormField("Сумма, ₸") {
            // The amount is kept as raw text; the number keyboard is only a hint, so parsing is
            // left to whoever reads amount.
            TazaTextField(amount.value, { amount.value = it }, placeholder = "0", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), textStyle = MaterialTheme.typography.titleMedium.money())
        }
        TazaFormField("День месяца", hint = "Доступны 1–28: эти числа есть в любом месяце") {
            // Choices stop at 28, as the hint says, so the chosen day exists in every month.
            TazaMenuField((1..28).map { it to "$it-е число" }, dayOfMonth.value, { dayOfMonth.value = it })
        }
        TazaFormField("Комментарий") {
            TazaTextField(comment.value, { comment.value = it }, placeholder = "Необязательно")
        }
    }
    // The notice appears below the card only while error holds a message.
    error.value?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
}
