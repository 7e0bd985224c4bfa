/*
 * Serializable record of a class name with an average and a count, both defaulting to zero.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ClassDuration(
    val className: String,
    val averageMs: Int = 0,
    val counted: Int = 0,
)
