/*
 * Posts an expense template with a day of month to /expenses/templates from form state; success
 * calls onSaved, any Throwable becomes the result of model.handle in error, and saving is reset in
 * finally.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.nilIfBlank
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.ExpenseTemplateBody

internal suspend fun saveExpenseTemplate(
    model: AppViewModel,
    categoryName: String,
    value: Long,
    onSaved: () -> Unit,
    categoryId: MutableState<String>,
    day: MutableState<Int>,
    comment: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    try {
        val api = model.api
        // Same category rule as saveExpense: "new" or "" becomes null; the name goes in the field
        // called category here, not categoryName.
        val body = ExpenseTemplateBody(
            categoryId = categoryId.value.takeIf { it != "new" && it.isNotEmpty() },
            category = categoryName,
            amount = value,
            dayOfMonth = day.value,
            comment = comment.value.nilIfBlank()
        )
        api.json.decodeFromString(
            CreatedResponse.serializer(),
            api.sendText(
                HttpMethod.Post,
                "/expenses/templates",
                emptyMap(),
                api.json.encodeToString(ExpenseTemplateBody.serializer(), body)
            )
        )
        onSaved()
    } catch (e: Throwable) {
        error.value = model.handle(e)
    } finally {
        // Runs after both success and failure, so the saving flag drops even when the request or
        // onSaved throws.
        saving.value = false
    }
}
