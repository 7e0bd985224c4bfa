/*
 * An expense row from the server; a missing expenseType decodes as "variable". type has no backing
 * field, so it is parsed again on each read and is never serialized.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Строка расхода; expenseType — сырое значение, [type] — разобранное. */
@Serializable
data class Expense(
    val id: String,
    val categoryId: String? = null,
    val category: String,
    val amount: Long,
    val date: String,
    val comment: String? = null,
    val expenseType: String = "variable",
    val isRecurring: Boolean = false,
) {
    val type: ExpenseType get() = ExpenseType.from(expenseType)
}
