/*
 * A serializable pair of an id and its display name.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class NamedRef(val id: String, val name: String)
