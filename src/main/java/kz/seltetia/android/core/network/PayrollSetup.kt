/*
 * Serializable payload pairing staff roles and payroll people with an optional server timestamp
 * read through InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields absent from input decode to empty lists or null.
 */
@Serializable
data class PayrollSetup(
    val roles: List<StaffRole> = emptyList(),
    val employees: List<PayrollPerson> = emptyList(),
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
