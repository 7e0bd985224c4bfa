/*
 * Flips a service's active flag on the server, then reloads the pricing state and app-wide data,
 * reporting any failure instead of throwing.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.ActivityBody
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PricingResponse
import kz.seltetia.android.core.network.PricingService

internal suspend fun serviceToggleActive(
    model: AppViewModel,
    service: PricingService,
    state: MutableState<Loadable<PricingResponse>>,
) {
    // A failure at any step skips the remaining ones; e.g. a failed PATCH leaves state unreloaded.
    runCatching {
        model.api.send<MutationResponse>(
            method = HttpMethod.Patch,
            path = "/pricing/services/${service.id}",
            body = ActivityBody(!service.isActive),
        )
        serviceDetailLoad(model, state)
        model.reloadBootstrap()
    }.onFailure { model.report(it) }
}
