/*
 * Posts the service form, refreshes app-wide data, then calls back; any failure becomes an error
 * message, and the saving flag is cleared either way.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.nilIfBlank
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.PriceType
import kz.seltetia.android.core.network.PricingService
import kz.seltetia.android.core.network.ServiceBody

internal suspend fun saveServiceForm(
    model: AppViewModel,
    service: PricingService?,
    onSaved: () -> Unit,
    nameDelegate: MutableState<String>,
    priceTypeDelegate: MutableState<PriceType>,
    noteDelegate: MutableState<String>,
    errorDelegate: MutableState<String?>,
    savingDelegate: MutableState<Boolean>,
) {
    // Property delegates read and write the caller's state holders, so values are taken at the
    // moment the request is built.
    var saving by savingDelegate
    var error by errorDelegate
    val name by nameDelegate
    val priceType by priceTypeDelegate
    val note by noteDelegate
    try {
        model.api.send<CreatedResponse>(
            method = HttpMethod.Post,
            path = "/pricing/services",
            body = ServiceBody(service?.id, name.trim(), priceType.raw, note.nilIfBlank()),
        )
        model.reloadBootstrap()
        // Skipped if the refresh throws, even after a successful post.
        onSaved()
    } catch (t: Throwable) {
        error = model.handle(t)
    } finally {
        saving = false
    }
}
