/*
 * Serializable response that holds one period together with its advance rows and the employee
 * references.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Rows and employees decode as empty lists when absent, and serverTime decodes as null.
 */
@Serializable
data class AdvancesResponse(
    val period: PeriodBody,
    val rows: List<Advance> = emptyList(),
    val employees: List<NamedRef> = emptyList(),
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
)
