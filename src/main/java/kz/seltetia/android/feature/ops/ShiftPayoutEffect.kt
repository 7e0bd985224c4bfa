/*
 * Records a payout for one employee on a shift by posting a ShiftPayoutBody to that shift's
 * payouts path. onDone runs only if the reply parses as a CreatedResponse, errors go to error, and
 * saving(false) runs whatever the outcome.
 */
package kz.seltetia.android.feature.ops

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.ShiftEarning
import kz.seltetia.android.core.network.ShiftPayoutBody

internal suspend fun ShiftPayoutEffect(model: AppViewModel, shiftId: String, earning: ShiftEarning, value: Long, onDone: () -> Unit, error: (String?) -> Unit, saving: (Boolean) -> Unit) {
                            try {
                                val api = model.api
                                val path = "/shifts/$shiftId/payouts"
                                // Only the employee id is taken from earning; the amount is sent
                                // exactly as given in value.
                                val body = ShiftPayoutBody(earning.employeeId, value)
                                val json = api.json
                                val payload = api.json.encodeToString(ShiftPayoutBody.serializer(), body)
                                val text = api.sendText(HttpMethod.Post, path, emptyMap(), payload)
                                // The result is discarded; a reply that fails to parse throws into
                                // the catch and onDone is skipped.
                                json.decodeFromString(CreatedResponse.serializer(), text)
                                onDone()
                            } catch (e: Throwable) {
                                // Unlike the delete flow, the handled message is passed on even
                                // when it is empty.
                                error(model.handle(e))
                            } finally {
                                saving(false)
                            }
}
