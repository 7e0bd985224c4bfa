/*
 * Serializable shift template fields, with start and end times kept as plain strings.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShiftTemplateBody(
    val name: String,
    val startsAt: String,
    val endsAt: String,
    val isActive: Boolean,
)
