/*
 * Flips an employee's active flag with a PATCH, then refreshes the detail state and the bootstrap
 * data; errors are reported, and the busy flag is cleared.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.ActivityBody
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.StaffEmployee
import kz.seltetia.android.core.network.StaffResponse

internal suspend fun toggleEmployeeActive(
    model: AppViewModel,
    employee: StaffEmployee,
    state: MutableState<Loadable<StaffResponse>>,
    busy: MutableState<Boolean>,
) {
    try {
        model.api.patch<ActivityBody, MutationResponse>(
            "/staff/employees/${employee.id}",
            ActivityBody(!employee.isActive),
        )
        // Both reloads run only after the PATCH succeeds.
        employeeDetailReload(model, state)
        model.reloadBootstrap()
    } catch (failure: Throwable) {
        model.report(failure)
    } finally {
        busy.value = false
    }
}
