package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.CarWash
import kz.seltetia.android.core.network.Review
import kz.seltetia.android.core.network.StaffStatsResponse

/**
 * Always passes the negation of the review's current hidden flag, so one call hides a visible
 * review and unhides a hidden one; calling twice restores it.
 */
internal suspend fun toggleReviewHidden(
    model: AppViewModel,
    period: Period,
    state: MutableState<Loadable<StaffStatsResponse>>,
    employeeId: String,
    cars: MutableState<List<CarWash>>,
    review: Review,
) = `EmployeeStatsScreen$toggle`(
    model, period, state, employeeId, cars, review, !review.hidden,
)
