package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/** Result of a plate/vehicle recognition. */
@Serializable
data class RecognitionDraft(
    val plate: String? = null,
    val brand: String? = null,
    val classId: String? = null,
    val confidence: Double = 0.0,
    val via: String = "local",
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
)
