/*
 * Patches the customer's active flag to the inverse of the passed snapshot, then refreshes the
 * customer holder through reloadCustomer.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.ActivityBody
import kz.seltetia.android.core.network.Customer
import kz.seltetia.android.core.network.MutationResponse

// Flips the customer's active flag, then reloads the customer; any failure is reported.
internal suspend fun toggleCustomerActive(
    model: AppViewModel,
    current: Customer,
    customerId: String,
    customer: MutableState<Customer?>,
    error: MutableState<String?>,
) {
    val ok = runCatching {
        // The path uses current.id, while the reload uses customerId. For example, if
        // current.isActive is true, the body sends false.
        model.api.patch<ActivityBody, MutationResponse>(
            "/customers/${current.id}/active",
            ActivityBody(!current.isActive),
        )
        // Skipped if the patch throws, so the holder keeps its previous customer.
        reloadCustomer(model, customerId, customer, error)
    }
    // Failures here go to model.report and are not written to error.
    ok.onFailure { model.report(it) }
}
