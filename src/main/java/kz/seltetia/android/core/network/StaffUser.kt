package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/// Сотрудник: роль и флаги отдельных прав (can*).
@Serializable
data class StaffUser(
    val id: String,
    val name: String,
    val login: String? = null,
    val role: String = "admin",
    val isActive: Boolean = true,
    val canSeeFinance: Boolean = false,
    val canManageStaff: Boolean = false,
    val canExport: Boolean = false,
)
