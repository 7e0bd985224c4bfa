/*
 * Feature flags, with photo and speech off and account deletion on by default.
 */
package kz.seltetia.android.core.model

data class AppCapabilities(
    val photoRecognition: Boolean = false,
    val speechRecognition: Boolean = false,
    val accountDeletion: Boolean = true
)
