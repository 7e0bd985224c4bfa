/*
 * Serializable body of three admin permission flags, one each for finance visibility, staff
 * management and export.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable data class AdminPermissionsBody(val canSeeFinance: Boolean, val canManageStaff: Boolean, val canExport: Boolean)
