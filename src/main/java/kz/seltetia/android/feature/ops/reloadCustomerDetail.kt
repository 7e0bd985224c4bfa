/*
 * Forwards the customer id, the customer holder and the error holder unchanged to reloadCustomer.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.Customer

/**
 * Private, so only code in this file can call it.
 */
private suspend fun reloadCustomerDetail(
    model: AppViewModel,
    customerId: String,
    customer: MutableState<Customer?>,
    error: MutableState<String?>,
) = reloadCustomer(model, customerId, customer, error)
