/*
 * Marks one payout as received on the server, then refreshes pay data for the current month;
 * errors go to model.report and confirming is always reset to null.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import java.time.LocalDate
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PayoutRecord

internal suspend fun confirmPayoutReceived(
  model: AppViewModel,
  record: PayoutRecord,
  month: MutableState<LocalDate>,
  state: MutableState<Loadable<MyPayState>>,
  confirming: MutableState<String?>,
) {
  try {
    model.api.sendText(HttpMethod.Post, "/me/pay/payouts/${record.id}/received", emptyMap(), null).let {
      // The decoded result is not used; a body that fails to decode throws, so the reload is
      // skipped.
      model.api.json.decodeFromString<MutationResponse>(it)
    }

    reloadMyPay(
      model = model,
      month = month,
      state = state,
    )
  } catch (error: Throwable) {
    model.report(error)
  } finally {
    confirming.value = null
  }
}
