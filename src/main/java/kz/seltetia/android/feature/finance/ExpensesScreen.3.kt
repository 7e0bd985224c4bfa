package kz.seltetia.android.feature.finance

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import java.time.LocalDate
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaSegmentedControl
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.network.ExpenseCategory
import kz.seltetia.android.core.network.ExpenseType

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
            // Pairs are value to label. The placeholder always comes first and the create entry
            // last, with the loaded categories between them.
            val options = buildList {
                add("" to "Выберите")
                categories.forEach { add(it.id to it.name) }
                add("new" to "Новая категория…")
            }
            TazaMenuField(
                options = options,
                selectedValue = selectedCategoryId.value,
                onValueChange = { value ->
                    selectedCategoryId.value = value
                    // Picking an existing category also adopts its expense type.
                    categories.firstOrNull { it.id == value }?.let { expenseType.value = it.type }
                }
            )
        }

        // The "new" option shows the name and type fields. The type is editable only here, because
        // picking an existing category takes its type in the menu callback.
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
                // indexOf returns -1 when the current type is not in ExpenseType.known. Coercing
                // it to 0 highlights the first segment, but the state stays as it is until the
                // user taps a segment.
                TazaSegmentedControl(
                    items = ExpenseType.known.map { it.title },
                    selectedIndex = ExpenseType.known.indexOf(expenseType.value).coerceAtLeast(0),
                    onSelected = { index -> expenseType.value = ExpenseType.known[index] }
                )
            }
        }

        TazaFormField(label = "Сумма, ₸") {
            // The Number keyboard only changes the soft keyboard. The field still accepts any
            // text, for example from paste or a hardware keyboard.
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

    // The notice sits below the card and shows only while error is non-null. Nothing in this form
    // clears it.
    error.value?.let {
        TazaNotice(message = it, icon = TazaIcons.Warning, tone = TazaTone.Danger)
    }
}
