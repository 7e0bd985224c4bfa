/*
 * Deletes an employee through StaffDeletion, reloads bootstrap data, then leaves the screen; any
 * failure goes to model.report instead.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.StaffEmployee

internal suspend fun deleteEmployee(
    model: AppViewModel,
    employee: StaffEmployee,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
) {
    try {
        StaffDeletion.send(model.api, StaffDeletion.employee(employee.id))
        model.reloadBootstrap()
        // Because this is inside the try, navigation happens only after both the delete and the
        // reload succeed.
        onBack()
    } catch (failure: Throwable) {
        model.report(failure)
    } finally {
        // Runs on success and on failure, so the caller's busy flag is reset either way.
        busy.value = false
    }
}
