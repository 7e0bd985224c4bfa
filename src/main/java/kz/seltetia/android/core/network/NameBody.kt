/*
 * Serializable request body that carries a single required name string.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class NameBody(val name: String)
