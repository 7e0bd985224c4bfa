package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.CarWash
import kz.seltetia.android.core.network.StaffStatsResponse

/**
 * Forwards every argument unchanged to `EmployeeStatsScreen$load`, so the parameter order here
 * differs from that call's only in name; keep both in step.
 */
internal suspend fun loadEmployeeStats(
    period: Period,
    model: AppViewModel,
    state: MutableState<Loadable<StaffStatsResponse>>,
    employeeId: String,
    cars: MutableState<List<CarWash>>,
) = `EmployeeStatsScreen$load`(period, model, state, employeeId, cars)
