/*
 * Carries a serializable error report: a code, status, text and per-field message lists.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class Problem(
    val code: String = "error",
    val title: String = "",
    val status: Int = 0,
    val detail: String = "",
    val requestId: String = "",
    val fieldErrors: Map<String, List<String>>? = null,
)
