package kz.seltetia.android.feature.platform

import java.time.Instant
import kotlinx.serialization.Serializable
import kz.seltetia.android.core.network.InstantSerializer

/**
 * Тело запроса: оплаченный период, тариф, сумма и способ оплаты.
 * Все поля необязательны.
 */
@Serializable
data class PlatformBillingBody(
    @Serializable(with = InstantSerializer::class)
    val paidUntil: Instant? = null,
    val plan: String? = null,
    val amount: Long? = null,
    val method: String? = null,
)
