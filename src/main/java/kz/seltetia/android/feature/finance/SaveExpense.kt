/*
 * Posts a new expense built from form state to /expenses, then calls onSaved on success or writes
 * the result of model.handle into error on failure; saving is cleared either way.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import java.time.LocalDate
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.nilIfBlank
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.ExpenseBody
import kz.seltetia.android.core.network.ExpenseType

internal suspend fun saveExpense(
    model: AppViewModel,
    categoryName: String,
    value: Long,
    onSaved: () -> Unit,
    categoryId: MutableState<String>,
    date: MutableState<LocalDate>,
    comment: MutableState<String>,
    expenseType: MutableState<ExpenseType>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    try {
        val api = model.api
        // categoryId is sent as null when it holds "new" or is empty, e.g. "new" gives null and
        // "42" stays "42"; categoryName is sent in both cases.
        val body = ExpenseBody(
            categoryId = categoryId.value.takeIf { it != "new" && it.isNotEmpty() },
            categoryName = categoryName,
            amount = value,
            date = BusinessDate.string(date.value),
            comment = comment.value.nilIfBlank(),
            expenseType = expenseType.value.raw
        )
        // Decoding the reply means a response that fails to parse as CreatedResponse lands in
        // catch instead of reaching onSaved.
        api.json.decodeFromString(
            CreatedResponse.serializer(),
            api.sendText(HttpMethod.Post, "/expenses", emptyMap(), api.json.encodeToString(ExpenseBody.serializer(), body))
        )
        onSaved()
    } catch (e: Throwable) {
        error.value = model.handle(e)
    } finally {
        saving.value = false
    }
}
