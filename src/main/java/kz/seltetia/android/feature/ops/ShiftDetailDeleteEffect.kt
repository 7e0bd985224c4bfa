/*
 * Deletes one shift on the server and reports back through callbacks: onBack runs only if the
 * reply parses as a MutationResponse, failures go to deleteError, and deleting(false) runs on
 * every path.
 */
package kz.seltetia.android.feature.ops

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.MutationResponse

internal suspend fun ShiftDetailDeleteEffect(model: AppViewModel, shiftId: String, onBack: () -> Unit, deleteError: (String?) -> Unit, deleting: (Boolean) -> Unit) {
                            try {
                                val api = model.api
                                val path = "/shifts/$shiftId"
                                val json = api.json
                                val text = api.sendText(HttpMethod.Delete, path, emptyMap(), null)
                                // The decoded value is discarded; decoding is there so that a
                                // reply which is not a valid MutationResponse throws and skips
                                // onBack.
                                json.decodeFromString(MutationResponse.serializer(), text)
                                onBack()
                            } catch (e: Throwable) {
                                // An empty message is shown as no error at all
                                deleteError(model.handle(e)?.takeIf { it.isNotEmpty() })
                            } finally {
                                // Runs after success and failure alike, so the caller's busy flag
                                // is always cleared.
                                deleting(false)
                            }
}
