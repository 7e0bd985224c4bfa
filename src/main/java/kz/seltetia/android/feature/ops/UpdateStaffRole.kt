/*
 * Flips a staff role's active flag with one PATCH, resending its name and takesCars as they are.
 */
package kz.seltetia.android.feature.ops

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.StaffRole
import kz.seltetia.android.core.network.StaffRoleBody

/** Toggles a role's active flag through the `/staff/roles/{id}` route. */
internal suspend fun updateStaffRole(
    model: AppViewModel,
    role: StaffRole,
) {
    // The body carries the negation of role.isActive, so an active role is sent as inactive and
    // the reverse; the response is discarded.
    model.api.patch<StaffRoleBody, MutationResponse>(
        "/staff/roles/${role.id}",
        StaffRoleBody(role.name, role.takesCars, !role.isActive),
    )
}
