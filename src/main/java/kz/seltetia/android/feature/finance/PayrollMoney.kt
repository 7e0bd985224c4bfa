package kz.seltetia.android.feature.finance

import kz.seltetia.android.core.model.MoneyText

/** Pure rules for the employee money sheet: balance labels, debt arithmetic,
 *  defaults, confirmations. */
object PayrollMoney {

    /**
     * The raw strings are lowercase identifiers, separate from the Russian labels shown to the
     * user.
     */
    enum class Kind(val raw: String) { GIVE("give"), REPAY("repay") }

    const val BALANCE_PAYOUT: String = "К выдаче"
    const val BALANCE_DEBT: String = "Долг"
    const val GIVE: String = "Выдать"
    const val CLOSE_DEBT: String = "Закрыть долг"
    const val GIVE_AMOUNT: String = "Выдать, ₸"
    const val REPAY_AMOUNT: String = "Вернул, ₸"
    const val CARRIED: String = "Долг с прошлого месяца"
    const val DEBT_LEFT: String = "Останется долга"
    const val PAYOUT_LEFT: String = "Останется к выдаче"
    const val DEBT_CLOSED: String = "Долг закрыт"
    const val GIVE_HINT: String = "Больше заработанного — разница станет долгом и закроется заработком или возвратом"
    const val REPAY_HINT: String = "Сотрудник вернул деньги в кассу — долг уменьшится"

    fun title(name: String): String = "Деньги: $name"

    /** Button title: positive payout → give, negative → close the debt,
     *  zero → nothing to do. */
    fun buttonTitle(payout: Long): String? = when {
        payout > 0 -> GIVE
        payout < 0 -> CLOSE_DEBT
        else -> null
    }

    /**
     * Any debt switches the default to repaying; zero or positive payout defaults to giving.
     */
    fun defaultKind(payout: Long): Kind =
        if (debt(payout) > 0) Kind.REPAY else Kind.GIVE

    /** Repaying defaults to the full debt, giving to a positive payout (empty otherwise). */
    fun defaultAmount(payout: Long, kind: Kind): String = when (kind) {
        Kind.REPAY -> debt(payout).toString()
        // Zero or negative payout yields an empty field rather than "0".
        Kind.GIVE -> payout.takeIf { it > 0 }?.toString().orEmpty()
    }

    /** Balance after the transaction; negative = debt. */
    fun after(payout: Long, kind: Kind, amount: Long): Long = when (kind) {
        Kind.GIVE -> payout - amount
        Kind.REPAY -> payout + amount
    }

    fun afterLabel(payout: Long, after: Long): String = when {
        after < 0 -> DEBT_LEFT
        // "Debt closed" only when a debt existed and the result lands exactly on zero; a zero
        // result from a positive payout still reads as payout left.
        after == 0L && debt(payout) > 0 -> DEBT_CLOSED
        else -> PAYOUT_LEFT
    }

    fun confirmTitle(kind: Kind, amount: Long): String {
        val sum = MoneyText.format(amount)
        return if (kind == Kind.GIVE) "Выдать $sum" else "Принять $sum"
    }

    /**
     * Debt is the magnitude of a negative payout and never below zero: payout -1500 gives debt
     * 1500, payout 2000 gives 0.
     */
    fun debt(payout: Long): Long = if (payout < 0) -payout else 0
}
