package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCreate(
    val categoryId: String?,
    val categoryName: String?,
    val categoryType: String,
    val amount: Long,
    val expenseDate: String,
    val comment: String?,
    val expenseType: String,
)
