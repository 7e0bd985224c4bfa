/*
 * An expense category. A missing expenseType becomes "variable", a missing isActive becomes true,
 * and type is parsed on each read.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCategory(
    val id: String,
    val name: String,
    val expenseType: String = "variable",
    val isActive: Boolean = true,
) {
    val type: ExpenseType get() = ExpenseType.from(expenseType)
}
