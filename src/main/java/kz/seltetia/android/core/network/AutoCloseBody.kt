/*
 * Serializable body holding one flag that switches auto-close on or off.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AutoCloseBody(val enabled: Boolean)
