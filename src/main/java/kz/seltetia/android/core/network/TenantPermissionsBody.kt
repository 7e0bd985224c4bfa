/*
 * Carries three admin permission flags; none has a default, so decoding needs all three.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TenantPermissionsBody(
    val adminSeesFinance: Boolean,
    val adminManagesStaff: Boolean,
    val adminCanExport: Boolean,
)
