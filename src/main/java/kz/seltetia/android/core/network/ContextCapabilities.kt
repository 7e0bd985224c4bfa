/*
 * Feature flags that kotlinx.serialization decodes.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take these defaults: offline order creation and account deletion are
 * on, and the rest are off.
 */
@Serializable
data class ContextCapabilities(
    val photoRecognition: Boolean = false,
    val speechRecognition: Boolean = false,
    val telegramConnected: Boolean = false,
    val offlineOrderCreation: Boolean = true,
    val accountDeletion: Boolean = true,
)
