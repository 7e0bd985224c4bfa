package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** id null creates the employee; payType is [PayType.raw]. */
@Serializable
data class EmployeeBody(
    val id: String?,
    val name: String,
    val phone: String?,
    val payType: String,
)
