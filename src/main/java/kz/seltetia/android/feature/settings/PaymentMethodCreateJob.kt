package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.PaymentMethodBody
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Добавляет способ оплаты. */
suspend fun paymentMethodCreateJob(model: AppViewModel, trimmed: String, name: MutableState<String>) {
    // The caller passes an already trimmed name; failures propagate.
    model.api.json.decodeFromString<CreatedResponse>(
        model.api.sendText(
            HttpMethod.Post, "/settings/payment-methods",
            body = model.api.json.encodeToString(PaymentMethodBody(name = trimmed)),
        ),
    )
    // The input is cleared only after the create succeeded, so a failed attempt keeps the typed
    // text.
    setPaymentMethodName(name, "")
}
