/*
 * Serializable request payload with a password and an optional washName that defaults to null.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountBody(
    val password: String,
    val washName: String? = null,
)
