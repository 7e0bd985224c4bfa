/*
 * Declares a file-private reload that reruns the shared pricing load unchanged.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PricingResponse

/**
 * Private, so same-package copies of this name coexist.
 */
private suspend fun serviceDetailReload(model: AppViewModel, state: MutableState<Loadable<PricingResponse>>) {
    serviceDetailLoad(model, state)
}
