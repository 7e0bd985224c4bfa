/*
 * Fetches the report for a single day from the reports endpoint.
 */
package kz.seltetia.android.feature.home

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.ReportResponse

/**
 * The same day string is sent as both from and to, with no request body.
 */
internal suspend fun fetchDayReport(model: AppViewModel, day: String): ReportResponse =
    model.api.json.decodeFromString<ReportResponse>(
        model.api.sendText(HttpMethod.Get, "/reports", mapOf("from" to day, "to" to day), null),
    )
