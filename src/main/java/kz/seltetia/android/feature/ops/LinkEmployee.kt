/*
 * Reissues an employee's worker link with a POST, shows a success banner, then reloads the detail
 * state; errors are reported, and the busy flag is cleared afterwards.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.StaffEmployee
import kz.seltetia.android.core.network.StaffResponse
import kz.seltetia.android.core.network.WorkerLinkResponse

internal suspend fun linkEmployee(
    model: AppViewModel,
    employee: StaffEmployee,
    state: MutableState<Loadable<StaffResponse>>,
    busy: MutableState<Boolean>,
) {
    try {
        // The returned WorkerLinkResponse is not used; only success or a thrown exception matters.
        model.api.post<WorkerLinkResponse>(
            "/staff/employees/${employee.id}/link",
        )
        model.show("Ссылка перевыпущена.", BannerTone.SUCCESS)
        employeeDetailReload(model, state)
    } catch (failure: Throwable) {
        // A failed POST skips both the banner and the reload.
        model.report(failure)
    } finally {
        busy.value = false
    }
}
