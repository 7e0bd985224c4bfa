/*
 * Refreshes the customer list by handing the state holder and query unchanged to loadCustomers.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.CustomerListResponse

/**
 * Has the same body as searchCustomers, so both go through one loading path.
 */
internal suspend fun refreshCustomers(
    model: AppViewModel,
    state: MutableState<Loadable<CustomerListResponse>>,
    query: String,
) = loadCustomers(model, state, query)
