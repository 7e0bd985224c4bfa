/*
 * Holds an id and name pair that kotlinx.serialization encodes and decodes.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ClassHint(
    val id: String,
    val name: String
)
