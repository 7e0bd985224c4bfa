/*
 * Requests /shifts with GET and decodes the returned text into ShiftsResponse.
 */
package kz.seltetia.android.feature.home

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.ShiftsResponse

/** Fetches the list of shifts. */
internal suspend fun AppViewModel.fetchShifts(): ShiftsResponse {
  // No parameters are sent, and errors are not caught.
  return api.json.decodeFromString<ShiftsResponse>(
    api.sendText(HttpMethod.Get, "/shifts", emptyMap<String, String>(), null)
  )
}
