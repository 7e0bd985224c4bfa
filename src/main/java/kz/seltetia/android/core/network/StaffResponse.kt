/*
 * Decodable shape of a staff payload that carries employees, rates, users and an optional server
 * time.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a payload missing any key still decodes to empty lists or null.
 */
@Serializable
data class StaffResponse(
    val employees: List<StaffEmployee> = emptyList(),
    val rates: List<StaffRate> = emptyList(),
    val users: List<StaffUser> = emptyList(),
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
