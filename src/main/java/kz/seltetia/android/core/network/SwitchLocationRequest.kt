package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Тело запроса смены локации. */
@Serializable
data class SwitchLocationRequest(val tenantId: String, val device: DeviceBody)
