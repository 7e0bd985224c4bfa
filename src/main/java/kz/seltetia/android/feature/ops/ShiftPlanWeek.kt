/*
 * Bundles one week's shift templates, plan entries and payroll people into a single immutable
 * value.
 */
package kz.seltetia.android.feature.ops

import kz.seltetia.android.core.network.PayrollPerson
import kz.seltetia.android.core.network.ShiftPlanEntry
import kz.seltetia.android.core.network.ShiftTemplate

internal data class ShiftPlanWeek(
    val templates: List<ShiftTemplate>,
    val entries: List<ShiftPlanEntry>,
    val people: List<PayrollPerson>,
)
