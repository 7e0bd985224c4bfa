/*
 * Holds one shift's details as kotlinx.serialization decodes them, with timestamps read through
 * InstantSerializer and its totals, people, earnings and orders held as nested serializable types.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only id, businessDate and openedAt have no default, so input missing any of them fails to
 * decode. Other absent keys fall back to null, zero, false or an empty list.
 */
@Serializable
data class ShiftDetail(
    val id: String,
    val businessDate: String,
    val templateId: String? = null,
    val templateName: String? = null,
    val plannedHours: PlannedHours? = null,
    @Serializable(with = InstantSerializer::class) val openedAt: Instant,
    val openedByName: String? = null,
    @Serializable(with = InstantSerializer::class) val closedAt: Instant? = null,
    val orderCount: Int = 0,
    val pendingCount: Int = 0,
    val revenue: Long? = null,
    val byPayment: CashByMethod? = null,
    val byMethod: List<MethodTotal>? = null,
    val reconciliation: ShiftReconciliation? = null,
    val members: List<PersonRef> = emptyList(),
    val earnings: List<ShiftEarning> = emptyList(),
    val orders: List<ShiftOrder> = emptyList(),
    val canDelete: Boolean = false,
    val autoClosed: Boolean = false,
    val awaitingReconciliation: Boolean = false,
    /** Серверное «сейчас». */
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
