/*
 * Fetches pay data for one period with GET /me/pay, passing the period's from and to as query
 * values, and decodes the reply; errors reach the caller.
 */
package kz.seltetia.android.feature.finance

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.MyPayResponse

internal suspend fun fetchMyPay(
  model: AppViewModel,
  bounds: Period,
): MyPayResponse {
  return model.api.sendText(
    method = HttpMethod.Get,
    path = "/me/pay",
    query = mapOf("from" to bounds.from, "to" to bounds.to),
    null,
  ).let {
    model.api.json.decodeFromString<MyPayResponse>(it)
  }
}
