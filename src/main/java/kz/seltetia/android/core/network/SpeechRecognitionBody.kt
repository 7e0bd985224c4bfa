/*
 * Serializable payload pairing text with class hints and optional brand names.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Omitting brands leaves it null by default.
 */
@Serializable
data class SpeechRecognitionBody(
    val text: String,
    val classes: List<ClassHint>,
    val brands: List<String>? = null
)
