/*
 * Wraps purged tenants for serialization; a missing items field decodes as an empty list.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

@Serializable
data class PurgedTenantList(val items: List<PurgedTenant> = emptyList())
