/*
 * Makes the same load call as settingsScreenLoadJob with the same arguments, so a retry takes the
 * same path as the first load.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.SettingsResponse

suspend fun settingsScreenRetryLoadJob(
    model: AppViewModel,
    state: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) {
    // No state is reset here before the call.
    load(model, state, paymentMethods)
}
