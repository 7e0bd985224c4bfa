/*
 * Serializable body carrying a single boolean activity flag.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable data class ActivityBody(val isActive: Boolean)
