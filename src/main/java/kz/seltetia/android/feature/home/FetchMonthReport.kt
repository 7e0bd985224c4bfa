/*
 * Loads the report for a month period and decodes it into a ReportResponse.
 */
package kz.seltetia.android.feature.home

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ReportResponse

/**
 * Makes the same GET request as fetchChartReport, taking from and to from the month period.
 */
internal suspend fun fetchMonthReport(model: AppViewModel, month: Period): ReportResponse =
    model.api.json.decodeFromString<ReportResponse>(
        model.api.sendText(HttpMethod.Get, "/reports", mapOf("from" to month.from, "to" to month.to), null),
    )
