/*
 * Loads the report for an earlier period by sending a GET to /reports with the period's from and
 * to bounds, then decoding the reply into ReportResponse.
 */
package kz.seltetia.android.feature.home

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ReportResponse

/** Report for the previous period. */
internal suspend fun AppViewModel.fetchPreviousReport(prev: Period): ReportResponse {
  // Unlike fetchSummaryDay, no ApiError is caught here, so any failure reaches the caller.
  return api.json.decodeFromString<ReportResponse>(
    api.sendText(HttpMethod.Get, "/reports", mapOf("from" to prev.from, "to" to prev.to), null)
  )
}
