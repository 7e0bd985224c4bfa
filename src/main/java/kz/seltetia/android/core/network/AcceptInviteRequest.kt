/*
 * Serializable request body that accepts an invitation, carrying the invite string, login
 * credentials and a nested device body.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable data class AcceptInviteRequest(val invite: String, val login: String, val password: String, val device: DeviceBody)
