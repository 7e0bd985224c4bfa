/*
 * Permission flags for finance, staff and export, each denied unless explicitly set.
 */
package kz.seltetia.android.core.model

data class AppPermissions(
    val canSeeFinance: Boolean = false,
    val canManageStaff: Boolean = false,
    val canExport: Boolean = false
)
