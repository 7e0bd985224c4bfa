/*
 * Forwards the view model and the pricing state holder to load, adding no logic of its own.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PricingResponse

suspend fun loadPricingInit(
    model: AppViewModel,
    state: MutableState<Loadable<PricingResponse>>,
) {
    load(model, state)
}
