/*
 * Serializable wash payload where city and reviewsUrl may be null, and a missing reviewsEnabled
 * decodes as true.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class WashBody(val name: String, val city: String?, val reviewsUrl: String?, val reviewsEnabled: Boolean = true)
