/*
 * Refreshes the payment methods and then the app bootstrap, one after the other.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.PaymentMethodItem

internal suspend fun loadPaymentMethodsAndReloadBootstrap(model: AppViewModel, paymentMethods: MutableState<List<PaymentMethodItem>?>) {
    // If this throws, reloadBootstrap is never reached.
    loadPaymentMethods(model, paymentMethods)
    model.reloadBootstrap()
}
