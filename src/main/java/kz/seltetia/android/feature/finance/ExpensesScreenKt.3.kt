package kz.seltetia.android.feature.finance

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.network.ExpenseCategory

// Sheet body of the expense template form: category (or a new one), amount, day of month and comment.
@Composable
private fun ColumnScope.ExpenseTemplateFormSheet(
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
            // The empty id stands for "nothing chosen" and "new" is a sentinel id that reveals the
            // category name field, so no real category id can equal either.
            TazaMenuField(
                listOf("" to "Выберите") + categories.map { it.id to it.name } + ("new" to "Новая категория…"),
                categoryId.value,
                { categoryId.value = it },
            )
        }
        // The typed name is not cleared when another category is picked, so it reappears if "new"
        // is chosen again.
        if (categoryId.value == "new") {
            TazaFormField("Название категории") {
                TazaTextField(newCategoryName.value, { newCategoryName.value = it }, placeholder = "Например, Аренда")
            }
        }
        TazaFormField("Сумма, ₸") {
            TazaTextField(amount.value, { amount.value = it }, placeholder = "0", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), textStyle = money(MaterialTheme.typography.titleMedium))
        }
        TazaFormField("День месяца", hint = "Доступны 1–28: эти числа есть в любом месяце") {
            // Only days 1–28 are offered because every month has them.
            TazaMenuField((1..28).map { it to "$it-е число" }, dayOfMonth.value, { dayOfMonth.value = it })
        }
        TazaFormField("Комментарий") {
            TazaTextField(comment.value, { comment.value = it }, placeholder = "Необязательно")
        }
    }
    // The danger notice shows below the card only while an error message is set.
    error.value?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
}
