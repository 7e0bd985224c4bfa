/*
 * Holds the access and refresh tokens, each with its expiry instant, together with the user they
 * belong to.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Both Instant fields name InstantSerializer explicitly, because kotlinx.serialization has no
 * built-in serializer for java.time.Instant.
 */
@Serializable
data class TokenBundle(
    val accessToken: String,
    @Serializable(with = InstantSerializer::class) val accessExpiresAt: Instant,
    val refreshToken: String,
    @Serializable(with = InstantSerializer::class) val refreshExpiresAt: Instant,
    val user: UserIdentity,
)
