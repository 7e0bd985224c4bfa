package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** roleId null — без роли. */
@Serializable
data class EmployeeRoleBody(val roleId: String?)
