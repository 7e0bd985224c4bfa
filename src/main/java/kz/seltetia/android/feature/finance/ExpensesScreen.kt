/*
 * Shows a month's expenses and the recurring expense templates, both behind a lock that opens only
 * when the model grants finance access, with bottom sheets for adding an expense or a template.
 * Each screen keeps its state in remembered MutableState holders and passes the holders themselves
 * to helper composables and suspend functions, which read and write them directly. Screen state
 * therefore changes in place, without callbacks. The list data comes from the expenses endpoint
 * for a month period; the same response also carries the categories that the form sheets offer. A
 * successful save in either sheet closes it and reloads the list in the screen's own coroutine
 * scope.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import io.ktor.http.HttpMethod
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLocked
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSegmentedControl
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.Expense
import kz.seltetia.android.core.network.ExpenseCategory
import kz.seltetia.android.core.network.ExpenseTemplate
import kz.seltetia.android.core.network.ExpenseType
import kz.seltetia.android.core.network.ExpensesResponse

@Composable
fun ExpensesScreen(model: AppViewModel, navController: NavHostController, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The selected month is held as a day inside it, starting from the business day the model
    // reports; Period.month turns that day into the period that is shown and loaded.
    val monthState = remember { mutableStateOf(model.businessToday) }
    val monthAnchor by monthState
    val dataState = remember { mutableStateOf<Loadable<ExpensesResponse>>(Loadable.Idle) }
    val data by dataState
    val showAddState = remember { mutableStateOf(false) }
    var showAdd by showAddState
    val toDeleteState = remember { mutableStateOf<Expense?>(null) }
    var toDelete by toDeleteState
    // Recomputed only when the anchor day changes, so recompositions that keep the same day reuse
    // the same period object and do not restart the load below.
    val period = remember(monthAnchor) { Period.month(monthAnchor) }

    // Reloads the expenses of the selected month into data; a reply for a month no longer shown
    // is dropped.
    suspend fun load() = expensesScreenLoad(period, model, dataState) { Period.month(monthState.value) }

    // Keyed on the period, so picking another month cancels any load still running for the old one
    // and starts a new load.
    LaunchedEffect(period) {
        load()
    }

    // When finance access is off, the lock is shown in place of the content. The add sheet and
    // delete dialog below sit outside the lock and depend only on their own flags.
    TazaLocked(
        locked = !model.seesFinance,
        message = "Деньги мойки открывает владелец. Попросите его включить доступ к финансам в «Сотрудниках».",
    ) {
        ExpensesScreenContent(onBack, period, model, scope, navController, dataState, monthState, toDeleteState, showAddState)
    }
    // Before the data has loaded, the category list is empty, so the sheet offers only the
    // placeholder and the new-category option. The reload after a save runs in the screen's scope,
    // which outlives the sheet that leaves composition once showAdd is false.
    if (showAdd) ExpenseFormSheet(model, data.valueOrNull?.categories.orEmpty(), { showAdd = false }) { showAdd = false; scope.launch { load() } }
    toDelete?.let { expense ->
        TazaConfirmDialog(
            title = "Удалить расход?",
            message = "${expense.category} · ${MoneyText.format(expense.amount)} от ${BusinessDate.title(expense.date)}",
            confirmLabel = "Удалить",
            onConfirm = {
                toDelete = null
                scope.launch {
                    // The list is reloaded only after a successful delete; a failed delete is
                    // reported and leaves the list unchanged.
                    ExpenseDeleteAction(model, expense, period, dataState) { Period.month(monthState.value) }()
                }
            },
            onDismiss = { toDelete = null },
        )
    }
}

/**
 * Collects one expense and saves it. The category name sent is either the typed name or the name
 * of the chosen active category, and Save is enabled only when that name is non-empty and the
 * amount text parses as money.
 */
@Composable
private fun ExpenseFormSheet(
    model: AppViewModel,
    categories: List<ExpenseCategory>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Inactive categories are left out of the menu, so a selected id is resolved only against
    // active ones.
    val activeCategories = categories.filter { it.isActive }

    val categoryId = remember { mutableStateOf("") }
    val selectedCategoryId by categoryId
    val newCategoryName = remember { mutableStateOf("") }
    val customName by newCategoryName
    val expenseType = remember { mutableStateOf(ExpenseType.VARIABLE) }
    val amount = remember { mutableStateOf("") }
    val amountInput by amount
    val date = remember { mutableStateOf(model.businessToday) }
    val comment = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    var isSaving by saving
    // The last save error, shown under the form.
    val error = remember { mutableStateOf<String?>(null) }

    // "new" means the user types a category name instead of picking an existing one
    val isNewCategory = selectedCategoryId == "new"
    // Worked cases: with the placeholder id "", no category matches and the name is ""; with "new"
    // and a typed "  Химия ", the name becomes "Химия".
    val categoryName = if (isNewCategory) customName.trim()
    else activeCategories.firstOrNull { it.id == selectedCategoryId }?.name ?: ""
    // Example: a category is chosen but the amount field is empty or does not parse; parseMoney
    // then gives null and the primary button stays disabled.
    val canSave = categoryName.isNotEmpty() && parseMoney(amountInput) != null

    // The amount is parsed again at tap time rather than taken from canSave. If it is null, the
    // tap does nothing and the saving flag is not set.
    val onSave: () -> Unit = {
        val amount = parseMoney(amountInput)
        if (amount != null) {
            isSaving = true
            // On failure the sheet stays open with its inputs kept and the error shown; saveExpense
            // clears the saving flag either way.
            scope.launch {
                saveExpense(model, categoryName, amount, onSaved, categoryId, date, comment, expenseType, error, saving)
            }
        }
    }

    TazaSheet(
        title = "Новый расход",
        onDismiss = onDismiss,
        onPrimary = onSave,
        primaryEnabled = canSave,
        primaryLoading = isSaving,
    ) {
        ExpenseFormSheetContent(
            activeCategories,
            categoryId,
            expenseType,
            newCategoryName,
            amount,
            date,
            comment,
            error,
        )
    }
}

// Content of the expense form sheet: category, type, amount, date and comment fields,
// followed by the current error notice, if any.
@Composable
private fun ColumnScope.ExpenseFormSheetContent(
    categories: List<ExpenseCategory>,
    selectedCategoryId: MutableState<String>,
    expenseType: MutableState<ExpenseType>,
    newCategoryName: MutableState<String>,
    amount: MutableState<String>,
    date: MutableState<LocalDate>,
    comment: MutableState<String>,
    error: MutableState<String?>
) {
    TazaCard {
        TazaFormField(label = "Категория") {
            // The first entry maps the empty id to a prompt and the last maps "new" to free-text
            // entry. Ids of real categories lie between them, in the order given.
            val options = buildList {
                add("" to "Выберите")
                categories.forEach { add(it.id to it.name) }
                add("new" to "Новая категория…")
            }
            TazaMenuField(
                options = options,
                selected = selectedCategoryId.value,
                onValueChange = { value ->
                    selectedCategoryId.value = value
                    // Picking an existing category also adopts its expense type.
                    categories.firstOrNull { it.id == value }?.let { expenseType.value = it.type }
                }
            )
        }

        // Name and type fields appear only for a new category; an existing category supplies its
        // own type when picked in the menu above.
        if (selectedCategoryId.value == "new") {
            TazaFormField(label = "Название категории") {
                TazaTextField(
                    value = newCategoryName.value,
                    onValueChange = { newCategoryName.value = it },
                    placeholder = "Например, Химия"
                )
            }
            TazaFormField(
                label = "Тип",
                hint = if (expenseType.value == ExpenseType.FIXED) "Постоянный расход повторяется месяц к месяцу"
                else "Переменный расход зависит от загрузки"
            ) {
                // indexOf returns -1 when the current type is not among the known types. The -1 is
                // coerced to 0, so the first segment is highlighted while the stored type stays
                // unchanged until a segment is tapped.
                TazaSegmentedControl(
                    items = ExpenseType.known.map { it.title },
                    selectedIndex = ExpenseType.known.indexOf(expenseType.value).coerceAtLeast(0),
                    onSelect = { index -> expenseType.value = ExpenseType.known[index] }
                )
            }
        }

        TazaFormField(label = "Сумма, ₸") {
            TazaTextField(
                value = amount.value,
                onValueChange = { amount.value = it },
                placeholder = "0",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                textStyle = MaterialTheme.typography.titleMedium.money()
            )
        }

        TazaDivider()

        DayPickerRow(
            label = "Дата",
            value = date.value,
            onChange = { date.value = it }
        )

        TazaFormField(label = "Комментарий") {
            TazaTextField(
                value = comment.value,
                onValueChange = { comment.value = it },
                placeholder = "Необязательно"
            )
        }
    }

    // The notice is placed after the card rather than inside it, so the error is shown below all
    // the fields.
    error.value?.let {
        TazaNotice(text = it, icon = TazaIcons.warning, tone = TazaTone.Danger)
    }
}

/**
 * Lists the templates with an active switch on each one and opens a sheet for adding a template.
 * The list loads once when the screen is entered and loads again on pull-to-refresh, retry and
 * after a template is saved.
 */
@Composable
fun ExpenseTemplatesScreen(model: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val templatesState = remember { mutableStateOf<Loadable<ExpensesResponse>>(Loadable.Idle) }
    val state by templatesState
    val showFormState = remember { mutableStateOf(false) }
    var showForm by showFormState
    // Remembered without a key, so the month queried stays the one that was current when the
    // screen was first composed.
    val period = remember { Period.month(model.businessToday) }

    suspend fun load() = expenseTemplatesScreenLoad(model, period, templatesState)

    LaunchedEffect(Unit) { load() }

    TazaLocked(
        !model.seesFinance,
        "Деньги мойки открывает владелец. Попросите его включить доступ к финансам в «Сотрудниках».",
    ) {
        TazaScreen(
            "Шаблоны",
            onBack = onBack,
            onRefresh = { load() },
            content = {
                item {
                    Text(
                        text = "Расходы, которые повторяются каждый месяц.",
                        color = Theme.colors.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                item {
                    expenseTemplatesItem(scope, model, period, templatesState, showFormState)
                }
            },
        )
    }

    if (showForm) {
        ExpenseTemplateFormSheet(
            model,
            state.valueOrNull?.categories ?: emptyList(),
            { showForm = false },
            { dismissAndRefreshTemplates(scope, showFormState, model, period, templatesState) },
        )
    }
}

// Keeps already loaded data on screen while refreshing; only the first load shows a spinner.
internal suspend fun expenseTemplatesScreenLoad(
    model: AppViewModel,
    period: Period,
    templatesState: MutableState<Loadable<ExpensesResponse>>,
) {
    var state by templatesState
    if (state.valueOrNull == null) {
        state = Loadable.Loading
    }
    try {
        val api = model.api
        // The period's bounds go out as the from and to query parameters; the reply body is
        // decoded as ExpensesResponse with the API's own Json instance.
        val query = mapOf(
            "from" to period.from,
            "to" to period.to,
        )
        val response = api.json.decodeFromString<ExpensesResponse>(
            api.sendText(HttpMethod.Get, "/expenses", query, null)
        )
        state = Loadable.Loaded(response)
    } catch (error: Throwable) {
        // The failure becomes Failed only when model.handle returns a non-empty message. A null or
        // empty message leaves the state as it was before the request.
        model.handle(error)?.let { message ->
            if (message.isNotEmpty()) {
                state = Loadable.Failed(message)
            }
        }
    }
}

/**
 * Draws whatever state the load has reached. On failure it offers a retry, and once data is
 * present it shows the add button and then either the empty state or the card of templates.
 */
@Composable
private fun LazyItemScope.expenseTemplatesItem(
    scope: CoroutineScope,
    model: AppViewModel,
    period: Period,
    templatesState: MutableState<Loadable<ExpensesResponse>>,
    templateDialogVisible: MutableState<Boolean>,
) {
    val tLoadable = templatesState.value
    LoadableContent(tLoadable, onRetry = { reloadTemplates(scope, model, period, templatesState) }) { tData ->
        if (model.canWrite) {
            TazaAddButton(
                label = "Новый шаблон",
                onClick = { templateDialogVisible.value = true },
                icon = TazaIcons.repeat,
            )
        }
        if (tData.templates.isEmpty()) {
            TazaEmptyState(
                title = "Шаблонов нет",
                description = "Аренда, интернет, зарплата охранника — то, что повторяется каждый месяц.",
                icon = TazaIcons.repeat,
            )
        } else {
            TazaCard {
                tData.templates.forEachIndexed { tIndex, t ->
                    if (tIndex > 0) TazaDivider()
                    TazaRow(
                        title = t.category,
                        subtitle = "Каждое ${t.dayOfMonth}-е число" + (t.comment?.let { " · $it" } ?: ""),
                        icon = TazaIcons.repeat,
                        trailing = {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                                MoneyValue(amount = t.amount)
                                if (model.canWrite) {
                                    // The switch shows isActive from the last loaded data and does
                                    // not flip by itself; its position changes only when the
                                    // launched action writes new state.
                                    Switch(
                                        checked = t.isActive,
                                        onCheckedChange = { active -> onTemplateActiveChanged(scope, model, t, period, templatesState, active) },
                                    )
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Starts the reload in the screen's scope, so the composable callback returns at once without
 * waiting for the request.
 */
private fun reloadTemplates(
    scope: CoroutineScope,
    model: AppViewModel,
    period: Period,
    templatesState: MutableState<Loadable<ExpensesResponse>>,
) {
    scope.launch { ExpenseTemplatesReloadAction(model, period, templatesState)() }
}

private fun onTemplateActiveChanged(
    scope: CoroutineScope,
    model: AppViewModel,
    t: ExpenseTemplate,
    period: Period,
    templatesState: MutableState<Loadable<ExpensesResponse>>,
    active: Boolean,
) {
    scope.launch { ExpenseTemplateToggleAction(model, t, active, period, templatesState)() }
}

private fun dismissAndRefreshTemplates(
    scope: CoroutineScope,
    templateDialogVisible: MutableState<Boolean>,
    model: AppViewModel,
    period: Period,
    templatesState: MutableState<Loadable<ExpensesResponse>>,
) {
    // The sheet is hidden before the reload starts, so the list refreshes behind it with the sheet
    // already closed.
    templateDialogVisible.value = false
    scope.launch { ExpenseTemplatesReloadAction(model, period, templatesState)() }
}

/**
 * Collects one template: a category, an amount, a day of the month and a comment. Save is enabled
 * under the same name-and-amount rule as the expense form.
 */
@Composable
private fun ExpenseTemplateFormSheet(
    model: AppViewModel,
    categories: List<ExpenseCategory>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Only active categories of the fixed type can back a template; a variable or inactive
    // category never appears here.
    val fixedCategories = categories.filter { it.isActive && it.type == ExpenseType.FIXED }
    // "new" means the user types a custom category name instead of picking one.
    val categoryId = remember { mutableStateOf("") }
    val selectedCategoryId by categoryId
    val newCategoryName = remember { mutableStateOf("") }
    val customName by newCategoryName
    val amount = remember { mutableStateOf("") }
    val amountText by amount
    // The day of the month starts at 1 and is stored as a plain Int, not as text.
    val dayOfMonth = remember { mutableStateOf(1) }
    val comment = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    var isSaving by saving
    val error = remember { mutableStateOf<String?>(null) }

    val resolvedName = if (selectedCategoryId == "new") {
        customName.trim()
    } else {
        // An id missing from the fixed categories resolves to an empty name, which keeps Save
        // disabled.
        fixedCategories.firstOrNull { it.id == selectedCategoryId }?.name.orEmpty()
    }
    val canSave = resolvedName.isNotEmpty() && parseMoney(amountText) != null

    // As in the expense form, the amount is parsed again on tap. A null result leaves the sheet
    // idle, and the save runs in the sheet's own scope with the shared state holders passed in.
    val onSave = {
        val amount = parseMoney(amountText)
        if (amount != null) {
            isSaving = true
            scope.launch {
                saveExpenseTemplate(model, resolvedName, amount, onSaved, categoryId, dayOfMonth, comment, error, saving)
            }
        }
    }

    TazaSheet(
        title = "Новый шаблон",
        onDismiss = onDismiss,
        primaryEnabled = canSave,
        primaryLoading = isSaving,
        onPrimary = onSave
    ) {
        ExpenseTemplateFormSheetContent(fixedCategories, categoryId, newCategoryName, amount, dayOfMonth, comment, error)
    }
}
