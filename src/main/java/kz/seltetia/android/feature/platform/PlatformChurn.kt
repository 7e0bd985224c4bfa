package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

/**
 * Причина риска ухода салона. Новая причина НЕ ломает разбор: она
 * становится [Unknown] с сырым именем.
 */
@Serializable(with = PlatformChurnSerializer::class)
sealed class PlatformChurn(val raw: String) {
    /** Запрошено удаление аккаунта. */
    data object Deleting : PlatformChurn("deleting")

    /** В приложение не заходят. */
    data object Away : PlatformChurn("away")

    /** Машины не вносят. */
    data object Silent : PlatformChurn("silent")

    /** Не заведены прайс или мойщики. */
    data object NotSetUp : PlatformChurn("not_set_up")

    /** Смена висит открытой. */
    data object ShiftStuck : PlatformChurn("shift_stuck")

    /** Владельцу не приходят уведомления о смене. */
    data object NoOwnerDevice : PlatformChurn("no_owner_device")

    /** Месяц не закрыт. */
    data object MonthOpen : PlatformChurn("month_open")

    /** Причина, которой версия приложения ещё не знакома. */
    data class Unknown(val value: String) : PlatformChurn(value)

    /**
     * Короткое название риска для людей. «null» — для незнакомой причины.
     */
    val title: String?
        get() = when (this) {
            /**
             * Only the known causes have a title; an Unknown value falls to the branch below and
             * gets null, so callers must supply their own label.
             */
            Deleting -> "Запрошено удаление аккаунта"
            Away -> "В приложение не заходят"
            Silent -> "Машины не вносят"
            /**
             * The title is longer than the KDoc of NotSetUp because it names what is missing: no
             * price list or no washers.
             */
            NotSetUp -> "Онбординг не доведён: нет прайса или мойщиков"
            ShiftStuck -> "Смена висит открытой"
            NoOwnerDevice -> "Владельцу не приходят уведомления о смене"
            MonthOpen -> "Месяц не закрыт"
            is Unknown -> null
        }

    /**
     * Критичные причины: удаление аккаунта, уход из приложения и молчание.
     */
    val isCritical: Boolean
        get() = this is Deleting || this is Away || this is Silent

    /**
     * Unlisted strings never throw here: a new server value becomes Unknown, and its raw text is
     * kept so it can be written back unchanged.
     */
    companion object {
        /**
         * Matching is exact and case-sensitive, so "Away" or " away" becomes Unknown rather than
         * Away.
         */
        fun from(raw: String): PlatformChurn = when (raw) {
            "deleting" -> Deleting
            "away" -> Away
            "silent" -> Silent
            "not_set_up" -> NotSetUp
            "shift_stuck" -> ShiftStuck
            "no_owner_device" -> NoOwnerDevice
            "month_open" -> MonthOpen
            else -> Unknown(raw)
        }
    }
}
