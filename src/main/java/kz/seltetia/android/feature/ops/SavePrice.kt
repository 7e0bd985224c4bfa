/*
 * Stores one price for a service and class pair by PUTing a PriceBody, then reloads the bootstrap
 * data and calls onSaved. A request, decode or reload failure is turned into a message by
 * model.handle and stored in error.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PriceBody

suspend fun savePrice(
    model: AppViewModel,
    serviceId: String,
    classId: String,
    value: Long,
    onSaved: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        model.api.run {
            // value is sent exactly as given, with no range check here, and the decoded response
            // is discarded.
            json.decodeFromString<MutationResponse>(
                sendText(
                    HttpMethod.Put,
                    "/pricing/prices",
                    emptyMap(),
                    json.encodeToString(
                        PriceBody.serializer(),
                        PriceBody(
                            serviceId,
                            classId,
                            value,
                        ),
                    ),
                ),
            )
        }
        // A failed reload skips onSaved and reports the error, even though the price request
        // itself succeeded.
        model.reloadBootstrap()
        onSaved()
    } catch (cause: Throwable) {
        error.value = model.handle(cause)
    } finally {
        // Runs on every path, so the saving flag is reset even after an error.
        saving.value = false
    }
}
