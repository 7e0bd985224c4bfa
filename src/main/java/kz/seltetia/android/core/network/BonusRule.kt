/*
 * Describes one employee bonus rule as a serializable record whose string fields are meant to hold
 * the companion constants; with all defaults it is a fixed reward on shift revenue, with threshold
 * and value zero, counted per day.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Бонусное правило сотрудника.
 *
 * metric: shift_cars | shift_revenue
 * reward: fixed | percent
 * base: total | over
 * scope: day | shift
 */
@Serializable
data class BonusRule(
    val id: String? = null,
    val metric: String = METRIC_REVENUE,
    val threshold: Long = 0,
    val reward: String = REWARD_FIXED,
    val value: Long = 0,
    val base: String = BASE_TOTAL,
    val scope: String = SCOPE_DAY,
) {
    /**
     * True only when scope is exactly "shift"; any other string, including unknown ones, counts as
     * not per shift.
     */
    val isPerShift: Boolean get() = scope == SCOPE_SHIFT

    companion object {
        const val METRIC_REVENUE = "shift_revenue"
        const val METRIC_CARS = "shift_cars"

        const val REWARD_FIXED = "fixed"
        const val REWARD_PERCENT = "percent"

        const val BASE_TOTAL = "total"
        const val BASE_OVER = "over"

        const val SCOPE_DAY = "day"
        const val SCOPE_SHIFT = "shift"
    }
}
