package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The shift snapshot: `today` is the display date key; every other field is optional and falls
 * back to an empty/nullable default when the server omits it.
 */
@Serializable
data class ShiftsResponse(
    val today: String,
    val schedule: ShiftSchedule? = null,
    val current: CurrentShift? = null,
    val expected: CashByMethod = CashByMethod(),
    val earnings: List<ShiftEarning> = emptyList(),
    val history: List<Shift> = emptyList(),
    val templates: List<ShiftTemplate>? = null,
    /** Nullable — the server may omit `suggested`. */
    val suggested: ShiftSuggestion? = null,
    /** The persons planned for today. Omitted from the wire → `[]`. */
    val planned: List<PersonRef> = emptyList(),
    /** Whether auto-close is enabled. Omitted → false. */
    val autoClose: Boolean = false,
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
