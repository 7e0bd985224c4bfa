/*
 * Holds a file-private reload that simply reruns the shared pricing load.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PricingResponse

/**
 * Errors from the load propagate unchanged.
 */
private suspend fun serviceDetailReload(model: AppViewModel, state: MutableState<Loadable<PricingResponse>>) {
    serviceDetailLoad(model, state)
}
