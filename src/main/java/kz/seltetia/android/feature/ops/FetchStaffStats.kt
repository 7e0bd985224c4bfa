/*
 * Sends a GET to /staff/stats with the caller's query map unchanged and decodes the text reply as
 * StaffStatsResponse.
 */
package kz.seltetia.android.feature.ops

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.StaffStatsResponse

internal suspend fun fetchStaffStats(
    model: AppViewModel, query: Map<String, String>,
): StaffStatsResponse {
    val api = model.api
    val json = api.json
    val raw = api.sendText(HttpMethod.Get, "/staff/stats", query, null)
    // Decoding uses the api's own Json instance, so the parse follows its configuration.
    return json.decodeFromString(StaffStatsResponse.serializer(), raw)
}
