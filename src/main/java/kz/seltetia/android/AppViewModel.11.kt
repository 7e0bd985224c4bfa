package kz.seltetia.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kz.seltetia.android.core.model.QueueRetryPolicy
import kz.seltetia.android.core.model.QueueState
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.OrderInput
import kz.seltetia.android.core.network.OrderSyncEngine
import kz.seltetia.android.core.persistence.QueuedOrderRecord
import kz.seltetia.android.core.persistence.ScopedStore

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)
    private val api = APIClient(sessionStore)
    private val syncEngine = OrderSyncEngine(api)

    private var store: ScopedStore? = null
    private var sessionGeneration = UUID.randomUUID()
    private var syncInProgress = false

    suspend fun syncPending() {
        val scopedStore = store ?: return
        val user = this.user ?: return
        // Only one run at a time. A run is also skipped while reconcileGate is set, or when there
        // is no store or user.
        if (syncInProgress || phase !is AppPhase.SignedIn || reconcileGate != null) return
        syncInProgress = true
        // The generation is captured so that a sign-out or session switch during a suspension can
        // be detected and the loop stopped.
        val generation = sessionGeneration
        try {
            // Keep sending batches until nothing is due or the session changes.
            while (true) {
                if (phase !is AppPhase.SignedIn || sessionGeneration != generation || this.user?.scope != user.scope) {
                    return
                }
                val pending = scopedStore.pending()
                val now = System.currentTimeMillis()
                // LOCAL records are always candidates. Records in other states are candidates only
                // once their nextRetryAt is due.
                val candidates = pending.filter { it.stateRaw == QueueState.LOCAL.raw || QueueRetryPolicy.isDue(it.nextRetryAt, now) }
                val decodable = mutableListOf<Pair<QueuedOrderRecord, OrderInput>>()
                val invalidCandidates = mutableListOf<QueuedOrderRecord>()
                for (record in candidates) {
                    val payload = runCatching { api.json.decodeFromString<OrderInput>(record.payload) }.getOrNull()
                    // A payload must decode and carry the record's own clientId. Otherwise the
                    // record is marked FAILED with no nextRetryAt, so it is never retried
                    // automatically.
                    if (payload != null && payload.clientUuid == record.clientId) {
                        decodable += record to payload
                    } else {
                        invalidCandidates += record.copy(
                            stateRaw = QueueState.FAILED.raw,
                            lastError = "Локальная запись повреждена. Удалите её или создайте заказ заново.",
                            nextRetryAt = null,
                        )
                    }
                }
                if (invalidCandidates.isNotEmpty()) {
                    scopedStore.saveAll(invalidCandidates)
                }
                val batch = decodable.take(200)
                if (batch.isEmpty()) {
                    // The wake-up time is the earliest nextRetryAt across all pending records, not
                    // just the candidates.
                    val nextRetry = pending.mapNotNull { it.nextRetryAt }.minOrNull()
                    scheduleSyncRetry(nextRetry, generation)
                    return
                }
                // Records are marked SYNCING and their attempt count is raised before sending, so
                // a crash mid-request leaves them visibly in flight.
                scopedStore.saveAll(batch.map { (record, _) ->
                    record.copy(
                        stateRaw = QueueState.SYNCING.raw,
                        attempts = record.attempts + 1,
                        lastError = null,
                        lastAttemptAt = now,
                        nextRetryAt = null,
                    )
                })
                updatePendingCount()
                try {
                    ensureFreshAccessToken()
                    val result = syncEngine.sync(user.scope, batch.map { it.second })
                    // If the session changed during the request, the result is dropped and the
                    // batch stays SYNCING.
                    if (phase !is AppPhase.SignedIn || sessionGeneration != generation || this.user?.scope != user.scope) {
                        return
                    }
                    // Ids are compared in lowercase, so server casing does not affect matching.
                    val acceptedIds = result.accepted.map { it.lowercase() }.toSet()
                    val rejectedReasons = result.rejected.associate { it.clientUuid.lowercase() to it.reason }
                    val failed = mutableListOf<kz.seltetia.android.core.persistence.QueuedOrderRecord>()
                    batch.forEach { (record, _) ->
                        if (acceptedIds.contains(record.clientId.lowercase())) {
                            scopedStore.remove(record.clientId)
                        } else {
                            // Anything not accepted becomes FAILED without a retry time, using the
                            // server's reason when one was given.
                            failed += record.copy(
                                stateRaw = QueueState.FAILED.raw,
                                lastError = rejectedReasons[record.clientId.lowercase()] ?: "Сервер не подтвердил заказ",
                                nextRetryAt = null,
                            )
                        }
                    }
                    if (failed.isNotEmpty()) scopedStore.saveAll(failed)
                    updatePendingCount()
                } catch (error: Throwable) {
                    if (phase !is AppPhase.SignedIn || sessionGeneration != generation) {
                        return
                    }
                    // When the session has ended, orders return to LOCAL so they are sent again
                    // after the next sign-in.
                    if (error is ApiError.Unauthorized) {
                        scopedStore.saveAll(batch.map { (record, _) ->
                            record.copy(
                                stateRaw = QueueState.LOCAL.raw,
                                lastError = "Сессия завершена. Войдите снова для отправки.",
                                nextRetryAt = null,
                            )
                        })
                        handle(error)
                        return
                    }
                    // reconcile_required puts the batch back to LOCAL without an error text.
                    if (error is ApiError.Problem && error.code == "reconcile_required") {
                        scopedStore.saveAll(batch.map { (record, _) ->
                            record.copy(
                                stateRaw = QueueState.LOCAL.raw,
                                nextRetryAt = null,
                            )
                        })
                        updatePendingCount()
                        return
                    }
                    if (error is ApiError.Problem) {
                        scopedStore.saveAll(batch.map { (record, _) ->
                            record.copy(stateRaw = QueueState.FAILED.raw, lastError = error.message, nextRetryAt = null)
                        })
                        setBanner(BannerMessage(error.message ?: "", BannerTone.WARNING))
                        return
                    }
                    // Transport failures back off by attempt count. For example, if delaySeconds
                    // returned 30, nextRetryAt would be failedAt + 30000 ms.
                    val failedAt = System.currentTimeMillis()
                    val reason = message(error)
                    val retried = batch.map { (record, _) ->
                        record.copy(
                            stateRaw = QueueState.FAILED.raw,
                            lastError = reason,
                            nextRetryAt = QueueRetryPolicy.delaySeconds(record.attempts + 1) * 1000L + failedAt,
                        )
                    }
                    scopedStore.saveAll(retried)
                    updatePendingCount()
                    scheduleSyncRetry(retried.mapNotNull { it.nextRetryAt }.minOrNull(), generation)
                    return
                }
            }
        } finally {
            // Runs on every exit path, so a thrown error or early return never leaves syncing
            // blocked.
            syncInProgress = false
            updatePendingCount()
        }
    }

}
