package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Shift windows for a date, with the server's clock when it sent them.
 */
@Serializable
data class ShiftWindowsResponse(
    val date: String,
    val items: List<ShiftWindow> = emptyList(),

    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
)
