/*
 * Deletes one payment method by putting its id in the request path. No local state changes here,
 * and errors go to the caller.
 */
package kz.seltetia.android.feature.settings

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PaymentMethodItem

/** Удаляет способ оплаты. */
suspend fun paymentMethodDeleteJob(model: AppViewModel, method: PaymentMethodItem) {
    model.api.delete<MutationResponse>("/settings/payment-methods/${method.id}")
}
