/*
 * A role string and four permission flags, decoded via kotlinx.serialization.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless all five fields are present.
 */
@Serializable
data class ContextPermissions(
    val role: String,
    val isOwner: Boolean,
    val canSeeFinance: Boolean,
    val canManageStaff: Boolean,
    val canExport: Boolean,
)
