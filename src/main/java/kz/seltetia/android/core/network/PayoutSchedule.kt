package kz.seltetia.android.core.network

/** Схема выплат: раз в месяц или за каждую смену. */
object PayoutSchedule {
    /**
     * Schedule keys are plain strings, one for monthly payouts and one for per-shift payouts.
     */
    const val MONTH = "month"
    const val SHIFT = "shift"
}
