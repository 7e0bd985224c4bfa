/*
 * Holds one serializable payment record whose two timestamps go through InstantSerializer, plus a
 * display label derived from the method code.
 */
package kz.seltetia.android.feature.platform

import java.time.Instant

import kotlinx.serialization.Serializable

import kz.seltetia.android.core.network.InstantSerializer

/** One payment row. */
@Serializable
data class PlatformPayment(
    val id: String,
    val amount: Long,
    @Serializable(with = InstantSerializer::class) val paidAt: Instant,
    @Serializable(with = InstantSerializer::class) val coversUntil: Instant,
    /** Raw plan id. */
    val plan: String,
    /** "kaspi" / "cash" / "invoice" / null. */
    val method: String? = null,
    val comment: String? = null,
    val adminName: String = "",
) {
    /**
     * Getter-only, so it is never serialized; unknown codes and a null method both yield null.
     */
    val methodTitle: String?
        get() = when (method) {
            "kaspi" -> "Kaspi"
            "cash" -> "Наличные"
            "invoice" -> "Счёт"
            else -> null
        }
}
