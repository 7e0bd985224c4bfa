/*
 * A serializable person reference: id, name, and an admin flag that defaults to false.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PersonRef(val id: String, val name: String, val isAdmin: Boolean = false)
