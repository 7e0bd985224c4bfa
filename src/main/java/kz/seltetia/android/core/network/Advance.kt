package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Аванс или возврат долга сотрудником; date — "yyyy-MM-dd". */
@Serializable
data class Advance(
    val id: String,
    val employeeId: String,
    val employeeName: String,
    val amount: Long,
    val date: String,
    val comment: String? = null,
    val isRepayment: Boolean = false,
)
