package kz.seltetia.android.feature.home

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.SummaryDayResponse

/** Summary for one day. Tolerates a 404 when no summary exists yet. */
internal suspend fun AppViewModel.fetchSummaryDay(date: String): SummaryDayResponse? =
  try {
    // The raw response text is decoded here, so malformed JSON throws a serialization error, not
    // an ApiError.
    api.json.decodeFromString<SummaryDayResponse>(
      api.sendText(HttpMethod.Get, "/summary/day", mapOf("date" to date), null)
    )
  } catch (e: ApiError) {
    // Only a not-found error maps to null, meaning no summary yet; any other API failure still
    // propagates to the caller.
    if (e.isNotFound) null else throw e
  }
