/*
 * Fills the employee detail state with staff data on first display by handing it straight to
 * staffScreenLoad.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.StaffResponse

internal suspend fun employeeDetailInitialLoad(
    model: AppViewModel,
    state: MutableState<Loadable<StaffResponse>>,
) = staffScreenLoad(model, state)
