/*
 * Posts a pay scheme and reports the outcome through Compose state holders rather than throwing.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.PaySchemeBody

internal suspend fun saveScheme(
    model: AppViewModel,
    body: PaySchemeBody,
    onSaved: () -> Unit,
    errorDelegate: MutableState<String?>,
    savingDelegate: MutableState<Boolean>
) {
    try {
        // The CreatedResponse is decoded only so that a malformed reply fails before onSaved runs;
        // its value is discarded.
        model.api.json.decodeFromString(
            CreatedResponse.serializer(),
            model.api.sendText(
                HttpMethod.Post, "/staff/schemes",
                body = model.api.json.encodeToString(PaySchemeBody.serializer(), body),
            ),
        )
        onSaved()
    } catch (e: Throwable) {
        errorDelegate.value = model.handle(e)
    } finally {
        // This runs on success and on failure alike, so the caller's saving flag is always
        // cleared.
        savingDelegate.value = false
    }
}
