/*
 * Creates a pricing class by POSTing the trimmed name to the API, then reloads the bootstrap data
 * and calls onSaved. Any failure is turned into a message by model.handle and stored in error.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.NameBody

suspend fun saveClass(
    model: AppViewModel,
    onSaved: () -> Unit,
    name: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        model.api.run {
            // The decoded MutationResponse is discarded, but a body that fails to decode throws
            // and lands in the catch.
            json.decodeFromString<MutationResponse>(
                sendText(
                    HttpMethod.Post,
                    "/pricing/classes",
                    emptyMap(),
                    json.encodeToString(
                        NameBody.serializer(),
                        NameBody(name.value.trim()),
                    ),
                ),
            )
        }
        // onSaved runs only after the reload finishes, so if reloadBootstrap throws, onSaved is
        // skipped and an error is shown.
        model.reloadBootstrap()
        onSaved()
    } catch (cause: Throwable) {
        error.value = model.handle(cause)
    } finally {
        // Runs on success and failure alike, so saving is always reset.
        saving.value = false
    }
}
