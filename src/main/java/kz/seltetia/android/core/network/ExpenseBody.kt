package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** expenseType is [ExpenseType.raw]; categoryId null means a new category named categoryName. */
@Serializable
data class ExpenseBody(
    val categoryId: String?,
    val categoryName: String,
    val amount: Long,
    val date: String,
    val comment: String?,
    val expenseType: String,
)
