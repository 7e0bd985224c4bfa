package kz.seltetia.android.feature.platform

import java.time.Instant

import kotlinx.serialization.Serializable

import kz.seltetia.android.core.network.InstantSerializer

/** Запись журнала аудита оператора. */
@Serializable
data class PlatformAuditEntry(
    val id: Int,
    val action: String,
    @Serializable(with = InstantSerializer::class) val at: Instant,
    val adminName: String = "",
) {
    /** Понятный заголовок для строки журнала. */
    val title: String get() = when (action) {
        "tenant.enable" -> "Включили мойку"
        "tenant.disable" -> "Выключили мойку"
        "tenant.trash" -> "Положили в корзину"
        "tenant.restore" -> "Вернули из корзины"
        "tenant.purge" -> "Удалили мойку насовсем"
        "contact.set" -> "Изменили контакт"
        "tenant.verify" -> "Подтвердили номер владельца"
        "billing.set" -> "Отметили оплату"
        else -> action
    }
}
