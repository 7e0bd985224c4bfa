/*
 * Serializable data holding a car list and an optional server time; when absent, these default to
 * empty and null.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class EmployeeCarsResponse(
    val cars: List<CarWash> = emptyList(),
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
)
