package kz.seltetia.android.feature.ops

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.EmployeeRoleBody
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PayrollPerson

/** Reassigns an employee to a different role, or to none (null), via `/staff/employees/{id}/role`. */
internal suspend fun updateEmployeeRole(
    model: AppViewModel,
    person: PayrollPerson,
    roleId: String?,
) {
    // Only roleId goes in the body; the employee comes from person.id in the path, and the
    // MutationResponse result is discarded.
    model.api.put<EmployeeRoleBody, MutationResponse>(
        "/staff/employees/${person.id}/role",
        EmployeeRoleBody(roleId),
    )
}
