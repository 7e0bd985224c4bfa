package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.StaffStatsResponse

/**
 * Forwards directly to `StaffStatsScreen$load`; the result is whatever that call returns.
 */
internal suspend fun loadStaffStats(
    period: Period,
    model: AppViewModel,
    state: MutableState<Loadable<StaffStatsResponse>>,
) = `StaffStatsScreen$load`(period, model, state)
