package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * count — кол-во непроведённых заказов, total — их сумма.
 */
@Serializable
data class PendingOrders(
    val count: Int = 0,
    val total: Long = 0L,
)
