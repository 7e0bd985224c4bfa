/*
 * Loads the shift plan week into the given states, then reloads the view model's bootstrap data.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

internal suspend fun shiftPlanLoadAndReload(
    model: AppViewModel,
    from: MutableState<LocalDate>,
    state: MutableState<Loadable<ShiftPlanWeek>>,
) {
    shiftPlanScreenLoad(model, from, state)
    // Runs only if the plan load above returns without throwing.
    model.reloadBootstrap()
}
