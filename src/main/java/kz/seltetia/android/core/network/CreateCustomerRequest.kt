package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateCustomerRequest(
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val comment: String? = null,
)
