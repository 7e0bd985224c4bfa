/*
 * One expense category name with its summed amount, as a serializable pair.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCategoryTotal(val category: String, val amount: Long)
