/*
 * Posts a new customer body and calls onSaved on success. On failure, it stores the message from
 * model.handle in error.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.CustomerBody

internal suspend fun saveNewCustomer(
    model: AppViewModel,
    body: CustomerBody,
    onSaved: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        runCatching {
            model.api.post<CustomerBody, CreatedResponse>("/customers", body)
            // Runs only if the post returns without throwing. An exception from onSaved is also
            // caught here.
            onSaved()
        }
            .onFailure { error.value = model.handle(it) }
    } finally {
        // In finally, so saving is reset on both success and failure.
        saving.value = false
    }
}
