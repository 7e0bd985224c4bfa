/*
 * Request body for a staff role: its name, whether it takes cars, and whether it is active.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffRoleBody(val name: String, val takesCars: Boolean, val isActive: Boolean)
