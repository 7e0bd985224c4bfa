/*
 * Serializable body for an expense template, where categoryId and comment may be left out and
 * default to null.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseTemplateBody(
    val categoryId: String? = null,
    val category: String,
    val amount: Long,
    val dayOfMonth: Int,
    val comment: String? = null,
)
