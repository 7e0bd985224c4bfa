package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Ответ со списком расходов: период + справочники + список записей.
 */
@Serializable
data class ExpensesResponse(
    val period: PeriodBody,
    val rows: List<Expense> = emptyList(),
    val categories: List<ExpenseCategory> = emptyList(),
    val templates: List<ExpenseTemplate> = emptyList(),
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
