/*
 * Loads the report for a chart's date range and decodes the response text into a ReportResponse.
 */
package kz.seltetia.android.feature.home

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ReportResponse

/**
 * Sends a GET to /reports with no body, using the range's from and to as entries; decoding
 * failures propagate to the caller.
 */
internal suspend fun fetchChartReport(model: AppViewModel, chartRange: Period): ReportResponse =
    model.api.json.decodeFromString<ReportResponse>(
        model.api.sendText(HttpMethod.Get, "/reports", mapOf("from" to chartRange.from, "to" to chartRange.to), null),
    )
