package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Сотрудник в настройке оплаты. schemeSource — "personal" | "role"; payoutSchedule — "month" | "shift".
 */
@Serializable
data class PayrollPerson(
    val id: String,
    val name: String,
    val isActive: Boolean = true,
    val roleId: String? = null,
    val isAdmin: Boolean = false,
    val schemeSource: String? = null,
    val personalSchemes: List<PayScheme> = emptyList(),
    val payoutSchedule: String = "month",
    val payday: Int? = null,
)
