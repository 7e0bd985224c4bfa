package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Плановый расход, повторяемый каждый месяц в dayOfMonth. */
@Serializable
data class ExpenseTemplate(
    val id: String,
    val categoryId: String? = null,
    val category: String,
    val amount: Long,
    val dayOfMonth: Int,
    val comment: String? = null,
    val isActive: Boolean = true,
)
