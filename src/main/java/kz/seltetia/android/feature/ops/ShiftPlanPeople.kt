/*
 * An extension shortcut to ShiftPeople.load, so callers get its cache and catalog fallback.
 */
package kz.seltetia.android.feature.ops

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.PayrollPerson

internal suspend fun AppViewModel.loadShiftPlanPeople(): List<PayrollPerson> = ShiftPeople.load(this)
