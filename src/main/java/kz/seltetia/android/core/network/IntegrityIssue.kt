package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Замечание к данным отчёта; isError — ошибка, иначе предупреждение. */
@Serializable
data class IntegrityIssue(
    val title: String,
    val detail: String = "",
    val date: String,
    val isError: Boolean = false,
)
