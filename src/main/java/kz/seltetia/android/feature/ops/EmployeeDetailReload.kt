/*
 * Reloads staff data into the shared detail state through staffScreenLoad; linkEmployee and
 * toggleEmployeeActive call this after their requests succeed.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.StaffResponse

internal suspend fun employeeDetailReload(
    model: AppViewModel,
    state: MutableState<Loadable<StaffResponse>>,
) = staffScreenLoad(model, state)
