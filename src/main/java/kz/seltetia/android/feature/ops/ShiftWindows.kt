package kz.seltetia.android.feature.ops

import kz.seltetia.android.core.network.ShiftWindow

/**
 * Labels and caption formatting for the «Смены за день» block on the Shifts tab.
 */
object ShiftWindows {
    /** Section header. */
    const val TITLE = "Смены за день"

    /** Hint shown under the title — explains what the rows mean. */
    const val HINT = "Машины и выручка за часы каждой смены — даже если смену забыли открыть или закрыть. Нажмите, чтобы открыть полный отчёт за эти часы"

    /** Caption for windows where no shift was opened. */
    const val NO_SHIFT = "смену не открывали"

    /**
     * Human-readable subtitle for one window row. Never returns blank — there's always at least
     * `"<cars> маш."`.
     */
    fun caption(window: ShiftWindow): String {
        return buildString {
            // The car count is always appended first, so the caption is never blank, even with
            // zero cars.
            append("${window.cars} маш.")
            // The unpaid suffix is added only for a positive pending count, e.g. cars 5 and
            // pending 2 give "5 маш. · ещё 2 не оплачено".
            if (window.pending > 0) append(" · ещё ${window.pending} не оплачено")
            // A null shift adds the «not opened» note after any unpaid suffix, so both can appear
            // on one row.
            if (window.shift == null) append(" · $NO_SHIFT")
        }
    }
}
