/*
 * Carries an optional EmployeePay and server timestamp, and either stays null when missing from
 * the reply.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class MyPayResponse(
    val pay: EmployeePay? = null,
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null
)
