/*
 * Forwards a request for one customer's visit list to loadVisits, passing every argument
 * unchanged.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.CustomerVisit

/**
 * The return type is whatever loadVisits returns.
 */
internal suspend fun loadCustomerVisits(
    model: AppViewModel,
    customerId: String,
    visits: MutableState<Loadable<List<CustomerVisit>>>,
) = loadVisits(model, customerId, visits)
