package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/** Строка истории смен; diff — расхождение кассы при закрытии. */
@Serializable
data class Shift(
    val id: String,
    @Serializable(with = InstantSerializer::class) val closedAt: Instant? = null,
    val diff: Long = 0,
)
