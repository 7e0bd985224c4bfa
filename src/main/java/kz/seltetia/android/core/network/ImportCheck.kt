/*
 * Serializable record of a label, an optional expected Long, an actual Long and an ok flag; any
 * field with a default may be omitted when decoding.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable data class ImportCheck(
    val label: String,
    val expected: Long? = null,
    val actual: Long = 0,
    val ok: Boolean = true,
)
