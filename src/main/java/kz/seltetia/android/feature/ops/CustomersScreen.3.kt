package kz.seltetia.android.feature.ops

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.network.CustomerListResponse

private fun customersState(state: MutableState<Loadable<CustomerListResponse>>): Loadable<CustomerListResponse> = state.value

private fun customersSearchText(state: MutableState<String>): String = state.value

private fun showCreateCustomer(state: MutableState<Boolean>): Boolean = state.value

private fun setShowCreateCustomer(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showEditCustomer(state: MutableState<Boolean>): Boolean = state.value

private fun setShowEditCustomer(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// An empty search first shows the cached list; a failure only replaces the content when nothing is shown yet.
private suspend fun loadCustomers(model: AppViewModel, state: MutableState<Loadable<CustomerListResponse>>, searchText: String) {
    val key = "customers"
    if (searchText.isEmpty()) {
        val cached: CustomerListResponse? = model.cachedResponse(key)
        cached?.let { setCustomersState(state, Loadable.Loaded(it)) }
    }
    // Loading is set only when there is nothing to show, so a cached or earlier list stays visible
    // during a refresh.
    if (customersState(state).valueOrNull == null) setCustomersState(state, Loadable.Loading)
    try {
        val api = model.api
        // Search text goes out as the "q" query parameter only when non-empty; an empty search
        // sends no parameters.
        val response: CustomerListResponse = api.json.decodeFromString(CustomerListResponse.serializer(), api.sendText(HttpMethod.Get, "/customers", if (searchText.isEmpty()) emptyMap() else mapOf("q" to searchText), null))
        // Only the unfiltered list is cached, so a search result never replaces the cached full
        // list.
        if (searchText.isEmpty()) model.cacheResponse(key, response)
        setCustomersState(state, Loadable.Loaded(response))
    } catch (e: Throwable) {
        // When handle returns null or an empty message, the error is dropped and the current state
        // is kept as is.
        val message = model.handle(e)?.takeIf { it.isNotEmpty() } ?: return
        // If content is already shown, it stays and the error appears as a warning banner instead.
        if (customersState(state).valueOrNull == null) setCustomersState(state, Loadable.Failed(message)) else model.show(message, BannerTone.WARNING)
    }
}

@Composable
private fun LazyItemScope.CustomersScreenBody(
    scope: CoroutineScope,
    model: AppViewModel,
    searchText: String,
    state: MutableState<Loadable<CustomerListResponse>>,
    list: List<*>,
    list1: List<*>,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    navController: NavHostController,
) {
    val loadable = customersState(state)
    // Remembered per scope, model and search text, so a retry reloads with the search that was
    // current when the screen last recomposed.
    val loadCurrentCustomers: () -> Unit = remember(scope, model, searchText) { { scope.launch { loadCustomers(model, state, searchText) } } }
    LoadableContent(loadable, loadCurrentCustomers) { response ->
        customersListContent(model, list, list1, state1, state2, state, state3, navController, this, response)
    }
}
