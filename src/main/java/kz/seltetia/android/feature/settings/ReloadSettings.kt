/*
 * Reloads the settings screen's data through load, then refreshes the view model's bootstrap data,
 * in that order.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.SettingsResponse

suspend fun reloadSettings(
    model: AppViewModel,
    state: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) {
    load(model, state, paymentMethods)
    // This runs only after load returns, so if load throws, the bootstrap is not reloaded.
    model.reloadBootstrap()
}
