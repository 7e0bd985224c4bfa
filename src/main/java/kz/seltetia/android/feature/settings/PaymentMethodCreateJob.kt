/*
 * Posts a new payment method with the given name, then empties the name field.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.PaymentMethodBody

/** Добавляет способ оплаты. */
suspend fun paymentMethodCreateJob(model: AppViewModel, trimmed: String, name: MutableState<String>) {
    model.api.post<PaymentMethodBody, CreatedResponse>("/settings/payment-methods", PaymentMethodBody(name = trimmed))
    // Runs only after the post returns. If the post throws, the typed name stays in the field.
    setPaymentMethodName(name, "")
}

private fun setPaymentMethodName(state: MutableState<String>, value: String) { state.value = value }
