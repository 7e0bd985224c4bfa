package kz.seltetia.android.feature.finance

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.ExpenseCategory
import kz.seltetia.android.core.network.ExpenseType

@Composable
private fun ExpenseTemplateFormSheet(
    model: AppViewModel,
    categories: List<ExpenseCategory>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val fixedCategories = categories.filter { it.isActive && it.type == ExpenseType.FIXED }
    // "new" means the user types a custom category name instead of picking one.
    var selectedCategoryId by remember { mutableStateOf("") }
    var customName by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }
    var quantity by remember { mutableStateOf(1) }
    var label by remember { mutableStateOf("") }
    var isSaving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }

    // An id that matches no listed category, including the initial empty selection, gives an empty
    // name, which keeps saving disabled.
    val resolvedName = if (selectedCategoryId == "new") {
        customName.trim()
    } else {
        fixedCategories.firstOrNull { it.id == selectedCategoryId }?.name.orEmpty()
    }
    // Saving stays disabled until there is a non-blank name and an amount that parseMoney accepts.
    val canSave = resolvedName.isNotEmpty() && parseMoney(amountText) != null

    // The amount is parsed again when tapped, so a null result here quietly skips the save.
    val onSave = {
        val amount = parseMoney(amountText)
        if (amount != null) {
            isSaving = true
            scope.launch {
                // The template stores the resolved category name rather than the id, so a custom
                // name and a picked category are saved the same way. It is always saved as FIXED,
                // matching the filtered list. A blank label becomes null.
                val draft = ExpenseTemplateDraft(
                    categoryName = resolvedName,
                    type = ExpenseType.FIXED,
                    amount = amount,
                    quantity = quantity,
                    label = label.trim().ifEmpty { null }
                )
                model.savePlannedExpense(draft, null)
                onSaved()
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
        Text(
            text = "Статья расхода *",
            style = MaterialTheme.typography.labelMedium,
            color = Ink500
        )
        // The "Новая…" pill is still shown below, so a template can be created even with no fixed
        // categories.
        if (fixedCategories.isEmpty()) {
            Text(
                text = "Нет статей с типом «постоянный». Создайте постоянную статью в разделе «Статьи», затем вернитесь сюда.",
                style = MaterialTheme.typography.bodySmall,
                color = Ink500
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            fixedCategories.forEach { category ->
                SelectablePill(category.name, selectedCategoryId == category.id) {
                    selectedCategoryId = category.id
                    // Picking a category clears any earlier save error.
                    saveError = null
                }
            }
            SelectablePill("Новая…", selectedCategoryId == "new") {
                selectedCategoryId = "new"
                saveError = null
            }
        }
        // Text typed here is kept when switching back to a listed category, but resolvedName
        // ignores it unless "new" is selected.
        if (selectedCategoryId == "new") {
            TazaTextField(
                value = customName,
                onValueChange = { customName = it },
                label = "Название статьи *",
                hint = "Например: Аренда"
            )
        }
        TazaTextField(
            value = amountText,
            onValueChange = { amountText = it },
            label = "Сумма *",
            hint = "0",
            keyboardType = KeyboardType.Decimal
        )
        Text(
            text = "Количество",
            style = MaterialTheme.typography.labelMedium,
            color = Ink500
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Quantity never drops below 1. Incrementing has no upper limit.
            IconButton(onClick = { if (quantity > 1) quantity -= 1 }) {
                Icon(TazaIcons.Minus, contentDescription = "Уменьшить")
            }
            Text(text = quantity.toString(), style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = { quantity += 1 }) {
                Icon(TazaIcons.Plus, contentDescription = "Увеличить")
            }
        }
        TazaTextField(
            value = label,
            onValueChange = { label = it },
            label = "Пометка",
            hint = "Например: дом, офис"
        )
        if (saveError != null) {
            Text(
                text = saveError!!,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
