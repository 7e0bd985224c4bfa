/*
 * Holds a shift's id and opening time, plus an optional template, business date and members, as a
 * serializable value.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * openedAt is converted through InstantSerializer, and properties with defaults may be missing
 * when decoding.
 */
@Serializable
data class CurrentShift(
    val id: String,
    @Serializable(with = InstantSerializer::class) val openedAt: Instant,
    val templateId: String? = null,
    val templateName: String? = null,
    val businessDate: String? = null,
    val members: List<PersonRef> = emptyList(),
)
