/*
 * Turns a payment method on or off with a PATCH to the path that holds its id.
 */
package kz.seltetia.android.feature.settings

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PaymentMethodBody
import kz.seltetia.android.core.network.PaymentMethodItem

/** Включает или выключает способ оплаты. */
suspend fun paymentMethodToggleJob(model: AppViewModel, method: PaymentMethodItem, on: Boolean) {
    // The body sends the method's current name along with the new isActive flag, so the name stays
    // the same.
    model.api.patch<PaymentMethodBody, MutationResponse>(
        "/settings/payment-methods/${method.id}",
        PaymentMethodBody(name = method.name, isActive = on),
    )
}
