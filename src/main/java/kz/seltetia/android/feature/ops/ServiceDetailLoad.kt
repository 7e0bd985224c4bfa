/*
 * Loads pricing data into a Compose state holder; a file-private wrapper repeats that load.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PricingResponse

internal suspend fun serviceDetailLoad(model: AppViewModel, state: MutableState<Loadable<PricingResponse>>) {
    val response = model.api.get<PricingResponse>("/pricing")
    // Reached only when the request returns, so a failure leaves state as it was.
    state.value = Loadable.Loaded(response)
}

private suspend fun serviceDetailReload(model: AppViewModel, state: MutableState<Loadable<PricingResponse>>) {
    serviceDetailLoad(model, state)
}
