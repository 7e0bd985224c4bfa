package kz.seltetia.android.feature.ops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.TazaScreen

@Composable
fun PayScreen(
    model: AppViewModel,
    permissions: Set<String>?,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<Loadable<PaySetupState>>(Loadable.Loading) }
    var busy by remember { mutableStateOf(false) }
    // Cache slot for the loaded pay setup.
    val key = "pay"
    val mayManage = permissions.allows("payroll:manage_rates")

    suspend fun load() {
        // Keep the current setup on screen during a refresh; Loading appears only before the first
        // successful load.
        if (state.valueOrNull == null) state = Loadable.Loading
        runCatching {
            // Both requests run in parallel; if either throws, the other is cancelled and the
            // whole load fails.
            val payload = coroutineScope {
                val setupD = async { loadPayrollSetup(model) }
                val templatesD = async { loadShiftTemplates(model) }
                PaySetupState(setupD.await(), templatesD.await().items.filter { it.isActive })
            }
            model.cacheResponse(key, payload)
            state = Loadable.Loaded(payload)
        }.onFailure { error ->
            val message = model.handle(error) ?: return
            if (message.isEmpty()) return
            // Failed replaces the screen only when nothing has loaded yet; otherwise the setup
            // stays visible and the error shows as a warning banner.
            if (state.valueOrNull == null) state = Loadable.Failed(message) else model.show(message, BannerTone.WARNING)
        }
    }

    fun mutate(action: suspend () -> Unit) {
        // Taps during a running mutation are dropped, not queued.
        if (busy) return
        busy = true
        scope.launch {
            try {
                // The reload runs only if the action succeeds.
                action(); load()
            } catch (error: Throwable) {
                model.report(error)
            } finally {
                busy = false
            }
        }
    }

    // Every mutation lives in the row content below.
    TazaScreen(
        title = "Оплата труда",
        onBack = onBack,
        onRefresh = { load() },
    ) {
        item { Unit }
        item {
            LoadableContent(
                state = state,
                onRetry = { scope.launch { load() } },
            ) { setup ->
            payRowContent(setup, model, scope, state, mayManage, busy, ::mutate)
            }
        }
    }
}
