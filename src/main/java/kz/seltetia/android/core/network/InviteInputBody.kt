/*
 * Serializable body that sends an invitee's name with their finance, staff and export permission
 * flags.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class InviteInputBody(
    val name: String,
    val canSeeFinance: Boolean,
    val canManageStaff: Boolean,
    val canExport: Boolean,
)
