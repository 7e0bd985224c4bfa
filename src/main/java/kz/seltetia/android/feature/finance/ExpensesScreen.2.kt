package kz.seltetia.android.feature.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import kotlinx.coroutines.launch

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.Expense
import kz.seltetia.android.core.network.ExpenseCategory
import kz.seltetia.android.core.network.ExpenseCreate
import kz.seltetia.android.core.network.ExpenseType

private suspend fun reloadExpenses(period: Period, model: AppViewModel, expenses: MutableState<List<Expense>>) {
    expenses.value = model.api.getExpenses(df.format(period.from), df.format(period.to))
}

suspend fun refreshExpenses(period: Period, model: AppViewModel, expensesState: MutableState<List<Expense>>) {
    val expenses = model.api.getExpenses(df.format(period.from), df.format(period.to))
    expensesState.value = expenses
}

private suspend fun deleteExpense(model: AppViewModel, expense: Expense, period: Period, expensesState: MutableState<List<Expense>>) {
    // An expense without an id is not deleted, but the list is still reloaded for the period.
    expense.id?.let { model.api.deleteExpense(it) }
    expensesState.value = model.api.getExpenses(df.format(period.from), df.format(period.to))
}

@Composable
private fun ExpenseFormSheet(
    model: AppViewModel,
    categories: List<ExpenseCategory>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val activeCategories = categories.filter { it.isActive }

    var selectedCategoryIdState by remember { mutableStateOf("") }
    var newCategoryNameState by remember { mutableStateOf("") }
    var selectedTypeState by remember { mutableStateOf(ExpenseType.VARIABLE) }
    var amountInput by remember { mutableStateOf("") }
    var selectedDateState by remember { mutableStateOf(BusinessDate.today()) }
    var commentInput by remember { mutableStateOf("") }
    var isSavingState by remember { mutableStateOf(false) }
    var savedExpenseState by remember { mutableStateOf<String?>(null) }

    // "new" means the user types a category name instead of picking an existing one
    val isNewCategory = selectedCategoryIdState == "new"
    // An id that matches no active category (including the initial empty one) gives an empty name,
    // which keeps canSave false.
    val categoryName = if (isNewCategory) newCategoryNameState.trim()
    else activeCategories.firstOrNull { it.id == selectedCategoryIdState }?.name ?: ""
    // parseMoney returns null for input it cannot read, so saving needs both a category name and a
    // valid amount.
    val canSave = categoryName.isNotEmpty() && parseMoney(amountInput) != null

    val onSave: () -> Unit = {
        val amount = parseMoney(amountInput)
        if (amount != null) {
            isSavingState = true
            scope.launch {
                try {
                    val isNew = selectedCategoryIdState == "new"
                    // Looks up the full category list rather than only the active ones; for a new
                    // category this is null, so the type falls back to "VARIABLE".
                    val selectedCat = model.expenses.categories.firstOrNull { it.id == selectedCategoryIdState }

                    // Exactly one of categoryId and categoryName is sent: the id for an existing
                    // category, the trimmed typed name for a new one.
                    model.api.createExpense(
                        ExpenseCreate(
                            categoryId = if (isNew) null else selectedCategoryIdState,
                            categoryName = if (isNew) categoryName else null,
                            categoryType = selectedCat?.type?.name ?: "VARIABLE",
                            amount = amount,
                            expenseDate = df.format(selectedDateState),
                            comment = commentInput.ifBlank { null },
                            expenseType = selectedTypeState.name,
                        )
                    )

                    savedExpenseState = null
                    isSavingState = false
                    // Runs only after createExpense returns without throwing.
                    onSaved()
                } catch (e: Exception) {
                    // On failure the sheet stays open with its inputs kept, and clearing the flag
                    // lets the user press save again.
                    isSavingState = false
                }
            }
        }
    }

    TazaSheet(
        title = "Новый расход",
        onDismiss = onDismiss,
        onSave = onSave,
        canSave = canSave,
        isSaving = isSavingState,
    ) {
        expenseFormSheetContent(
            activeCategories,
            selectedCategoryIdState,
            selectedTypeState,
            newCategoryNameState,
            amountInput,
            selectedDateState,
            commentInput,
            savedExpenseState,
        )
    }
}
