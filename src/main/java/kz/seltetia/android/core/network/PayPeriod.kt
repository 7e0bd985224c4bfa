package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Период с `from` по `to`. */
@Serializable
data class PayPeriod(
    val from: String,
    val to: String,
)
