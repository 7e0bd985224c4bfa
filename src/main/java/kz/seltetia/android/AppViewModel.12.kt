package kz.seltetia.android

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.http.HttpMethod
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.DeviceBody
import kz.seltetia.android.core.network.FeedOrder
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PushDeviceBody
import kz.seltetia.android.core.notifications.TazaPush
import kz.seltetia.android.core.persistence.ScopedStore
import kz.seltetia.android.feature.home.DemoData

/** Связывает UI с сессией, кэшем и офлайн-очередью. */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    val isDemoMode = DemoData.isEnabled

    var phase by mutableStateOf<AppPhase>(
        if (DemoData.isEnabled) AppPhase.SignedIn else AppPhase.SignedOut
    )
        private set

    var shift by mutableStateOf<Shift?>(
        if (DemoData.isEnabled) DemoData.activeShift else null
    )
    var summary by mutableStateOf(if (DemoData.isEnabled) DemoData.summary else ShiftSummary())
    var orders by mutableStateOf<List<FeedOrder>>(
        if (DemoData.isEnabled) DemoData.orders else emptyList()
    )
    var queuedOrdersCount by mutableStateOf(if (DemoData.isEnabled) 2 else 0)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var refreshError by mutableStateOf<String?>(
        if (DemoData.isEnabled) {
            "Тестовый режим: API не вызывается, звонки и закрытие смены выключены."
        } else {
            null
        }
    )
        private set
    var syncRetryAt by mutableStateOf<Long?>(null)
        private set
    var lastSyncedAt by mutableStateOf<Long?>(if (DemoData.isEnabled) 1_777_160_425_000 else null)
        private set

    val api = APIClient(context = application)
    val tokens = TokenStore(application)
    private var store: ScopedStore? = null
    private var bootstrapped = false
    private var syncRetryJob: Job? = null
    private var sessionGeneration: UUID? = null

    init {
        // Refreshed access tokens are persisted, so a restart reuses them.
        api.onTokensRefreshed = { tokens.saveAccessToken(it) }
        if (!DemoData.isEnabled) registerPush()
    }

    private fun scheduleSyncRetry(retryAt: Long?, owner: UUID) {
        val timestamp = retryAt ?: return
        // A retry belongs to the session generation that scheduled it, so a sign-out or a new
        // session turns older retries into no-ops.
        if (phase !is AppPhase.SignedIn || sessionGeneration != owner) return

        // Only one retry is pending at a time; a newer schedule replaces the older one.
        syncRetryJob?.cancel()
        syncRetryJob = viewModelScope.launch {
            val delayMs = timestamp - System.currentTimeMillis()
            // A retry time already in the past runs at once.
            if (delayMs > 0) delay(delayMs)
            // Checked again after the delay because the session may have ended or changed while
            // waiting.
            if (phase is AppPhase.SignedIn && sessionGeneration == owner) {
                syncQueue()
                // syncQueue can suspend across a sign-out, so the generation is checked again
                // before refreshing.
                if (sessionGeneration == owner) refresh()
            }
        }
    }

    /** Убирает из офлайн-очереди заказы, которые сервер уже получил; возвращает их число. */
    suspend fun reconcileQueue(serverOrders: List<FeedOrder>): Int {
        val scoped = store ?: return 0
        // Ids are compared lower-cased with Locale.ROOT, so letter case does not matter and the
        // result is the same in every locale.
        val serverIds = serverOrders.map { it.clientUuid.lowercase(Locale.ROOT) }.toSet()
        if (serverIds.isEmpty()) return 0
        var removed = 0
        for (record in scoped.queued()) {
            if (record.clientId.lowercase(Locale.ROOT) in serverIds) {
                // Removed by the record's own clientId, not the lower-cased form, so the key
                // matches what the store holds.
                scoped.remove(record.clientId)
                removed++
            }
        }
        if (removed > 0) updatePendingCount()
        return removed
    }

    private data class CacheEntry(val value: Any, val savedAt: Long)

    // --- Жизненный цикл -----------------------------------------------

    /** Однократно восстанавливает сессию. Повторные вызовы сразу возвращают управление. */
    fun bootstrap() {
        if (DemoData.isEnabled) return
        if (bootstrapped) return
        /**
         * Set before the session starts, so later calls do nothing, including the bootstrap that
         * runs on every push message.
         */
        bootstrapped = true
        val currentTokens = tokens.tokens
        if (currentTokens == null) {
            phase = AppPhase.SignedOut
            return
        }
        startSession(currentTokens, refreshIfExpired = true)
    }

    private fun registerPush() {
        val application = getApplication<Application>()
        if (DemoData.isEnabled || !TazaPush.isAvailable(application)) return

        TazaPush.onNewToken = { token -> viewModelScope.launch { sendPushToken(token) } }
        TazaPush.onMessage = { viewModelScope.launch { bootstrap(); refresh() } }
        viewModelScope.launch {
            if (!TazaPush.awaitPermission()) return@launch
            TazaPush.currentToken().onSuccess { sendPushToken(it) }
        }
    }

    private suspend fun sendPushToken(value: String) {
        // A token that arrives while signed out is dropped, not queued.
        if (phase !is AppPhase.SignedIn) return
        try {
            ensureFreshAccessToken()
            api.send<PushDeviceBody, MutationResponse>(
                HttpMethod.Post, "/push/devices", emptyMap(), PushDeviceBody(value, api.deviceId)
            )
        } catch (error: Throwable) {
            // Failures are only logged, by class name, and never retried; cancellation is not
            // logged.
            if (error !is CancellationException) {
                Log.w("TazaPush", "Устройство не зарегистрировано: ${error.javaClass.simpleName}")
            }
        }
    }

    /** Отвязывает устройство от push-уведомлений. */
    private suspend fun unregisterPush() {
        // Callbacks are cleared before the availability check, so none of them fire after sign-out
        // even when push is unavailable.
        TazaPush.onNewToken = null
        TazaPush.onMessage = null
        if (DemoData.isEnabled || !TazaPush.isAvailable(getApplication<Application>())) return
        try {
            api.send<MutationResponse>(HttpMethod.Delete, "/push/devices/${api.deviceId}", emptyMap())
        } catch (error: Throwable) {
            if (error !is CancellationException) {
                Log.w("TazaPush", "Устройство не отвязано: ${error.javaClass.simpleName}")
            }
        }
    }

    private fun device() = DeviceBody(api.deviceId, api.deviceName)

    private fun deviceIdentifier(context: Context): String {
        val prefs = context.getSharedPreferences("taza.device", Context.MODE_PRIVATE)
        prefs.getString("identifier", null)?.let { return it }
        return UUID.randomUUID().toString().also { prefs.edit().putString("identifier", it).apply() }
    }

    private fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        // Avoids repeating the maker: "samsung" and "SM-G991B" give "Samsung SM-G991B", but a
        // model that already starts with the maker is used as is.
        return if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
    }
}
