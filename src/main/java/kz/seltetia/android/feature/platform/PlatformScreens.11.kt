package kz.seltetia.android.feature.platform

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent

// Loads the purged-tenant list. A failure replaces the screen only while nothing
// has been loaded yet; otherwise it is reported as a warning banner.
internal suspend fun loadPurgedTenants(
    model: PlatformModel,
    app: AppViewModel,
    state: MutableState<Loadable<PurgedTenantList>>,
) {
    // Loading is shown only before the first successful load. A reload keeps the previous list on
    // screen until the new one replaces it.
    if (state.value.valueOrNull == null) state.value = Loadable.Loading
    try {
        val api = model.api
        val json = api.json
        val text = api.sendText(HttpMethod.Get, "/purged", emptyMap(), null)
        state.value = Loadable.Loaded(json.decodeFromString(PurgedTenantList.serializer(), text))
    } catch (e: Throwable) {
        // When model.message returns null, the load ends without touching the state or showing a
        // banner.
        val text = model.message(e) ?: return
        if (state.value.valueOrNull == null) state.value = Loadable.Failed(text)
        else app.show(text, BannerTone.WARNING)
    }
}

// List item of the purged-tenants screen; retrying reloads the list in the given scope.
@Composable
internal fun LazyItemScope.PurgedTenantsItem(
    scope: CoroutineScope,
    model: PlatformModel,
    app: AppViewModel,
    state: MutableState<Loadable<PurgedTenantList>>,
    content: @Composable (PurgedTenantList) -> Unit,
) {
    LoadableContent(state.value, { scope.launch { loadPurgedTenants(model, app, state) } }) { content(it) }
}
