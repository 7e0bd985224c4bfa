/*
 * Serializable payload holding one boolean field, hidden, which kotlinx.serialization encodes by
 * that name.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable data class HiddenBody(val hidden: Boolean)
