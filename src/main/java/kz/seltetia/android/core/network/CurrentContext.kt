/*
 * Serializable snapshot of user, tenant, permissions and billing, with an optional server time
 * decoded through InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only serverTime and capabilities have defaults, so decoding requires the other four fields.
 */
@Serializable
data class CurrentContext(
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
    val user: ContextUser,
    val tenant: ContextTenant,
    val permissions: ContextPermissions,
    val billing: ContextBilling,
    val capabilities: ContextCapabilities = ContextCapabilities(),
)
