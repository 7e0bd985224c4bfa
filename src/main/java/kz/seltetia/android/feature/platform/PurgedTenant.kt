/*
 * Holds one purged tenant as a serializable record whose two Instant fields go through
 * InstantSerializer; only purgedAt has no default, and reason defaults to "trial_expired". The
 * subtitle joins the city and the readable reason text.
 */
package kz.seltetia.android.feature.platform

import java.time.Instant

import kotlinx.serialization.Serializable

import kz.seltetia.android.core.network.InstantSerializer

@Serializable
data class PurgedTenant(
    val id: String,
    val name: String,
    val city: String? = null,
    val ownerPhone: String? = null,
    /** Заметка платформы. */
    val platformNote: String? = null,
    /** Код причины, например "trial_expired" (истёк пробный) или "disabled" (отключена вручную). */
    val reason: String = "trial_expired",
    @Serializable(with = InstantSerializer::class)
    val expiredAt: Instant? = null,
    @Serializable(with = InstantSerializer::class)
    val purgedAt: Instant,
) {

    /** Короткая строка-подпись: город · причина. */
    val subtitle: String
        get() = listOfNotNull(city, reasonText(reason)).joinToString(" · ")

    companion object {
        // Unknown codes come back unchanged, so subtitle always shows some reason; with city null
        // and reason "disabled", subtitle is only the manual-removal phrase, with no separator.
        fun reasonText(raw: String): String = when (raw) {
            "trial_expired" -> "Не оплатила после пробного периода"
            "disabled" -> "Выключена и удалена вручную"
            else -> raw
        }
    }
}
