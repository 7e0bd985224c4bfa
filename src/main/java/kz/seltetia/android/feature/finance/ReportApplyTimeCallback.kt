/*
 * Wraps reportApplyTime as a (Boolean) -> Unit function object, capturing the period, day start
 * and the Compose state holders so the call can be passed wherever a boolean callback is expected.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kz.seltetia.android.core.model.Period

/**
 * The MutableState holders themselves are stored rather than their values, so reportApplyTime gets
 * those same holders on every invocation.
 */
internal class ReportApplyTimeCallback(
    private val period: Period,
    private val dayStart: Int,
    private val customFrom: MutableState<LocalDate>,
    private val customTo: MutableState<LocalDate>,
    private val fromTime: MutableState<String>,
    private val toTime: MutableState<String>,
    private val preset: MutableState<Int>,
    private val timed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // Every field is passed straight through, with the callback argument last, to
        // reportApplyTime.
        reportApplyTime(period, dayStart, customFrom, customTo, fromTime, toTime, preset, timed, v)
    }
}
