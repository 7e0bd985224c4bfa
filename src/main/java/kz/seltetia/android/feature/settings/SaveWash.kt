/*
 * Sends the edited wash details as a JSON PATCH to /settings/wash. Only once the reply parses as a
 * MutationResponse does it copy the same values into the view model and call onSaved. Failures
 * become a message in error, and saving is reset to false on every path.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.nilIfBlank
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.WashBody

suspend fun saveWash(
    model: AppViewModel,
    name: MutableState<String>,
    city: MutableState<String>,
    reviewsUrl: MutableState<String>,
    reviewsEnabled: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    onSaved: () -> Unit,
) {
    try {
        val api = model.api
        // Only name is trimmed, while city and reviews URL pass through nilIfBlank; the model
        // update below repeats these same conversions.
        val body = WashBody(
            name = name.value.trim(),
            city = city.value.nilIfBlank(),
            reviewsUrl = reviewsUrl.value.nilIfBlank(),
            reviewsEnabled = reviewsEnabled.value,
        )
        val json = api.json
        val response = api.sendText(
            HttpMethod.Patch,
            "/settings/wash",
            emptyMap(),
            api.json.encodeToString(WashBody.serializer(), body),
        )
        // Parsing validates the server reply; the result itself is not needed.
        json.decodeFromString(MutationResponse.serializer(), response)
        // These run only after the request and the parse both succeed, so a failed save keeps the
        // model's old values.
        model.tenantName = name.value.trim()
        model.tenantCity = city.value.nilIfBlank()
        model.reviewsUrl = reviewsUrl.value.nilIfBlank()
        model.reviewsEnabled = reviewsEnabled.value
        onSaved()
    } catch (e: Throwable) {
        error.value = model.handle(e)
    } finally {
        saving.value = false
    }
}
