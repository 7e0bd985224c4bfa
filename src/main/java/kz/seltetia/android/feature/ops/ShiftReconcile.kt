/*
 * Holds the Russian labels and helpers for reconciling cash after a shift was closed
 * automatically. The object keeps no state, and each helper builds its result only from its
 * arguments. A pending record gives the prompt through hint, and blocks decides whether the app is
 * locked. amount reads each typed field, diff compares those amounts with the expected totals, and
 * signed formats the gap for display.
 */
package kz.seltetia.android.feature.ops

import kz.seltetia.android.core.designsystem.signedMoney
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.UserRole
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.CashByMethod
import kz.seltetia.android.core.network.PendingReconcile

/**
 * blocks is true only when there is both a pending record and a known role other than owner, so a
 * null role never locks the app. diff adds the gaps for all methods together, so a surplus in one
 * method can offset a shortage in another. For example, cash 10000 against 12000, Kaspi 5000
 * against 5000 and card 0 against 1000 gives -3000.
 */
internal object ShiftReconcile {
    const val TITLE = "Сверьте кассу"
    const val PENDING = "Касса не сверена"
    const val PENDING_HINT = "Смена закрыта автоматически — ждём сверки администратора"
    const val AUTO_CLOSE = "Автозакрытие смен"
    const val AUTO_CLOSE_ON = "Автозакрытие смен включено"
    const val AUTO_CLOSED = "закрыта автоматически"
    const val AUTO_CLOSE_HINT =
        "Смена закрывается сама: при нескольких сменах в сутках — в конце своей, и " +
            "сразу открывается следующая; при одной — через час после конца. " +
            "Администратор смены потом сверяет кассу — до сверки ему открыт только " +
            "этот экран"
    const val CASH_ACTUAL = "Наличных в ящике"
    const val KASPI_ACTUAL = "Итог по выписке Kaspi"
    const val CARD_ACTUAL = "Итог по карте / безналу"
    const val EXPECTED = "Должно быть"
    const val DIFF = "Расхождение"
    const val COMMENT = "Комментарий (необязательно)"
    const val SAVE = "Сверить кассу"

    /**
     * Builds the prompt from a shift name and a day string that is already formatted.
     */
    fun hint(name: String, day: String): String =
        "$name · $day закрыта автоматически. Введите, сколько денег по " +
            "факту, — после сверки приложение откроется целиком"

    /**
     * Uses the generic word for shift when the pending record has no template name, and formats
     * the date with BusinessDate.long.
     */
    fun hint(pending: PendingReconcile): String =
        hint(pending.templateName ?: "Смена", BusinessDate.long(pending.businessDate))

    /** Несверенная касса блокирует приложение всем, кроме владельца. */
    fun blocks(role: UserRole?, pending: PendingReconcile?): Boolean =
        pending != null && role != null && role != UserRole.owner

    /** Введённая сумма; пустой или нечитаемый ввод считается нулём. */
    fun amount(text: String): Long = parseMoney(text) ?: 0L

    /** Суммарное расхождение по всем способам оплаты: факт минус ожидаемое. */
    fun diff(actual: CashByMethod, expected: CashByMethod): Long =
        actual.cash - expected.cash + (actual.kaspi - expected.kaspi) + (actual.card - expected.card)

    /** Сумма со знаком; ноль выводится без знака. */
    fun signed(value: Long): String =
        if (value == 0L) MoneyText.format(0L) else signedMoney(value, MoneyText::format)
}
