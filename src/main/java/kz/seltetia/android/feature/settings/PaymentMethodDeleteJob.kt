package kz.seltetia.android.feature.settings

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PaymentMethodItem
import kotlinx.serialization.decodeFromString

/** Удаляет способ оплаты. */
suspend fun paymentMethodDeleteJob(model: AppViewModel, method: PaymentMethodItem) {
    // Decoding fails loudly on an unexpected response; the result itself is unused.
    model.api.json.decodeFromString<MutationResponse>(
        model.api.sendText(HttpMethod.Delete, "/settings/payment-methods/${method.id}"),
    )
}
