package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.SettingsResponse

/**
 * Same save as the promo variant but with payFreePromo first and on second; parameter order here
 * is swapped relative to the call.
 */
internal suspend fun saveFreeWashesRewash(
    payFreePromo: Boolean, on: Boolean,
    model: AppViewModel,
    busy: MutableState<Boolean>,
    state: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) = saveFreeWashes(model, busy, state, paymentMethods, payFreePromo, on)
