package kz.seltetia.android.feature.platform

import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText

/**
 * Builds the Russian reminder text about a tenant's Taza CRM access, listing the
 * renewal tariffs with their prices wrapped in `*asterisks*`.
 */
object PlatformReminder {

    /**
     * @param paymentDetails payment details to include, or null / blank — then the
     * details line is left out of the message entirely.
     */
    fun message(tenant: PlatformTenant, paymentDetails: String?): String = buildList {
        add("Здравствуйте! 👋")
        val name = tenant.name.trim()
        when (tenant.status) {
            PlatformStatus.Expired ->
                add("Доступ *$name* в Taza CRM закончился — сейчас работает только просмотр.")
            PlatformStatus.Trial -> {
                // A missing day count is treated as 0, so the message says access ends today.
                val left = tenant.daysLeft ?: 0
                add(
                    if (left <= 0) "Бесплатный доступ *$name* в Taza CRM заканчивается сегодня."
                    else "Бесплатный доступ *$name* в Taza CRM заканчивается через ${dayWord(left)}.",
                )
            }
            else -> {
                val until = tenant.paidUntil?.let { BusinessDate.human(it) } ?: "скоро"
                add("Доступ *$name* в Taza CRM оплачен до $until.")
            }
        }
        add(
            PlatformTariffs.ALL.joinToString(prefix = "Продление: ", postfix = ".", separator = ", ") {
                "${it.title.lowercase()} — *${MoneyText.format(it.price)}*"
            },
        )
        // Details are trimmed, and a blank value adds no paragraph at all.
        paymentDetails?.trim()?.ifBlank { null }?.let { add(it) }
        add("Данные останутся вашими в любом случае — выгрузка в Excel работает всегда.")
    }.joinToString("\n\n")

    private fun dayWord(days: Int): String {
        // Negative counts are clamped to 0, which falls through to "дней".
        val n = maxOf(0, days)
        val mod10 = n % 10
        val mod100 = n % 100
        val word = when {
            // Ending in 1 but not 11 takes the singular: 21 gives "21 день", 11 gives "11 дней".
            mod10 == 1 && mod100 != 11 -> "день"
            // Russian plural rule: 2–4 take "дня" except 12–14, so 3 gives "3 дня" and 13 gives
            // "13 дней".
            mod10 in 2..4 && !(mod100 in 12..14) -> "дня"
            else -> "дней"
        }
        return "$n $word"
    }
}
