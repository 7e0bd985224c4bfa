/*
 * Runs the settings screen's first load by passing the view model and both Compose states to the
 * shared load function.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.SettingsResponse

suspend fun settingsScreenLoadJob(
    model: AppViewModel,
    state: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) {
    // The states are passed as references, so load gets the caller's own MutableState objects.
    load(model, state, paymentMethods)
}
