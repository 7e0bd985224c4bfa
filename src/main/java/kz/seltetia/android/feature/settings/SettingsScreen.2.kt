package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.FreeWashesBody
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.SettingsResponse
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Saves the free-washes settings to the server, then reloads the screen; errors are reported.
private suspend fun saveFreeWashes(model: AppViewModel, saving: MutableState<Boolean>, state: MutableState<Loadable<SettingsResponse>>, paymentMethods: MutableState<List<PaymentMethodItem>>, enabled: Boolean, unlimited: Boolean) {
    // The finally block clears this flag on success and on any failure, including cancellation,
    // since Throwable is caught.
    setSaving(saving, true)
    try {
        val api = model.api
        val json = api.json
        val response = api.sendText(HttpMethod.Patch, "/settings/free-washes", emptyMap(), api.json.encodeToString(FreeWashesBody(enabled, unlimited)))
        // The decoded value is unused; decoding still makes a reply that is not a MutationResponse
        // throw, so the reload is skipped and the error goes to report.
        json.decodeFromString<MutationResponse>(response)
        // The reload runs only after the save succeeds.
        load(model, state, paymentMethods)
    } catch (e: Throwable) { model.report(e) } finally { setSaving(saving, false) }
}
