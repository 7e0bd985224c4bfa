/*
 * Wraps a period, a day start and the Compose state holders for custom dates, times, month mode
 * and timed mode in a (Boolean) -> Unit object. Each call forwards all of them, plus the flag it
 * receives, to payrollApplyTime.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState

import java.time.LocalDate

import kz.seltetia.android.core.model.Period

/** Колбэк переключения режима “по часам”: передаёт флаг в `payrollApplyTime`. */
internal class ApplyTimeFunction(
    private val period: Period,
    private val dayStart: Int,
    private val customFrom: MutableState<LocalDate>,
    private val customTo: MutableState<LocalDate>,
    private val fromTime: MutableState<String>,
    private val toTime: MutableState<String>,
    private val byMonth: MutableState<Boolean>,
    private val timed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Only useTimed varies between calls. The MutableState holders themselves are passed on rather
     * than their current values, while period and dayStart stay as they were captured at
     * construction.
     */
    override fun invoke(useTimed: Boolean) {
        payrollApplyTime(
            period = period,
            dayStart = dayStart,
            customFrom = customFrom,
            customTo = customTo,
            fromTime = fromTime,
            toTime = toTime,
            byMonth = byMonth,
            timed = timed,
            useTimed = useTimed,
        )
    }
}
