/*
 * Passes the view model, start-date state and week state unchanged to shiftPlanScreenLoad, adding
 * no steps of its own.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

internal suspend fun shiftPlanLoad(
    model: AppViewModel,
    from: MutableState<LocalDate>,
    state: MutableState<Loadable<ShiftPlanWeek>>,
) = shiftPlanScreenLoad(model, from, state)
