/*
 * Turns a free-washes toggle into a saveFreeWashes call, passing on and payRewash through
 * unchanged, in that order, along with the shared view model and Compose state holders.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.SettingsResponse

internal suspend fun saveFreeWashesPromo(
    on: Boolean, payRewash: Boolean,
    model: AppViewModel,
    busy: MutableState<Boolean>,
    state: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) = saveFreeWashes(model, busy, state, paymentMethods, on, payRewash)
