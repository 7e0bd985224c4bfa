package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePaymentMethodRequest(val isActive: Boolean)
