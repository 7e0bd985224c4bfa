/*
 * Serializable shift record: id, business date, plus optional template name, closing instant and
 * expected cash by method.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization has no built-in serializer for java.time.Instant, so closedAt names
 * InstantSerializer.
 */
@Serializable
data class PendingReconcile(
    val shiftId: String,
    val templateName: String? = null,
    val businessDate: String,
    @Serializable(with = InstantSerializer::class)
    val closedAt: Instant? = null,
    val expected: CashByMethod = CashByMethod(),
)
