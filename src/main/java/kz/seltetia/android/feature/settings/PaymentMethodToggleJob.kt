package kz.seltetia.android.feature.settings

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PaymentMethodBody
import kz.seltetia.android.core.network.PaymentMethodItem
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Включает или выключает способ оплаты. */
suspend fun paymentMethodToggleJob(model: AppViewModel, method: PaymentMethodItem, on: Boolean) {
    // The response is decoded only so a malformed body throws; its value is discarded, and
    // failures propagate to the caller.
    model.api.json.decodeFromString<MutationResponse>(
        model.api.sendText(
            HttpMethod.Patch, "/settings/payment-methods/${method.id}",
            body = model.api.json.encodeToString(PaymentMethodBody(name = method.name, enabled = on)),
        ),
    )
}
