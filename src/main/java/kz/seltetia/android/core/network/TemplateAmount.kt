/*
 * Pairs a template id with a whole-number Long amount for serialization.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TemplateAmount(
    val templateId: String,
    val amount: Long,
)
