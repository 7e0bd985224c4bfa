/*
 * Decoded preview holding the wash and invitee names, the permission flags and an optional expiry
 * parsed through InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/** Мета приглашения/код сброса. */
@Serializable
data class InvitePreview(
    val kind: String,
    val washName: String,
    val invitedName: String,
    val canSeeFinance: Boolean,
    val canManageStaff: Boolean,
    val canExport: Boolean,
    @Serializable(with = InstantSerializer::class) val expiresAt: Instant? = null,
) {
    /**
     * Matches only the exact lowercase kind "reset"; any other value, such as "Reset", yields
     * false.
     */
    val isReset: Boolean get() = kind == "reset"
}
