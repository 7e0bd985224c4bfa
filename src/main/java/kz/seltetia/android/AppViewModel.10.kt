package kz.seltetia.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.QueueState
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.FeedOrder
import kz.seltetia.android.core.network.OrderInput
import kz.seltetia.android.core.persistence.QueuedOrderRecord
import kz.seltetia.android.core.persistence.ScopedStore

class AppViewModel(
    application: Application,
    private val api: APIClient = APIClient()
) : AndroidViewModel(application) {
    private var orderStore: ScopedStore? = null

    suspend fun cachedFeed(day: LocalDate): List<FeedOrder> {
        val activeStore = orderStore ?: return emptyList()
        return activeStore.feed(BusinessDate.string(day)).mapNotNull { record ->
            try {
                /**
                 * An undecodable payload drops that one order instead of failing the whole feed.
                 */
                api.json.decodeFromString<FeedOrder>(record.payload)
            } catch (_: Throwable) {
                null
            }
        }
    }

    @Throws(ApiError.Unauthorized::class)
    suspend fun saveOrder(order: OrderInput) {
        val activeStore = orderStore ?: throw ApiError.Unauthorized
        val payload = api.json.encodeToString(order)
        // The order is filed under the business day of performedAt and dayStart, not queuedAt.
        val orderDay = BusinessDate.businessDay(order.performedAt, dayStart)
        activeStore.save(activeStore.record(
                order.clientUuid,
                order.queuedAt.toEpochMilli(),
            BusinessDate.string(orderDay),
                order.plate,
                order.total,
                payload
        ))
        updatePendingCount()
        syncPending()
    }

    suspend fun queuedOrders(day: LocalDate? = null): List<QueuedOrderRecord> {
        val activeStore = orderStore ?: return emptyList()
        return if (day == null) activeStore.queued() else activeStore.queued(BusinessDate.string(day))
    }

    suspend fun retry(record: QueuedOrderRecord) {
        val activeStore = orderStore ?: return
        // Records from another scope are ignored, so only the active store's orders can be
        // retried.
        if (record.scopeKey != activeStore.scope.storageKey) return
        // Back to LOCAL with error and retry time cleared, so the record counts as pending again.
        activeStore.save(record.copy(
            stateRaw = QueueState.LOCAL.raw,
            lastError = null,
            nextRetryAt = null
        ))
        updatePendingCount()
        syncPending()
    }

    suspend fun deleteQueuedOrder(record: QueuedOrderRecord) {
        val activeStore = orderStore ?: return
        // The same scope check as retry guards deletion.
        if (record.scopeKey != activeStore.scope.storageKey) return
        activeStore.remove(record.clientId)
        updatePendingCount()
    }

    suspend fun updatePendingCount() {
        val activeStore = orderStore
        if (activeStore == null) {
            pendingCount = 0
            needsFixCount = 0
            return
        }
        val waiting = activeStore.queued().filter { it.stateRaw != QueueState.SYNCED.raw }
        // A failed record with no scheduled retry needs the user's attention; one with a retry
        // time still counts as pending. Example: 5 unsynced, 2 failed without a retry time gives
        // needsFixCount 2 and pendingCount 3.
        needsFixCount = waiting.count { it.stateRaw == QueueState.FAILED.raw && it.nextRetryAt == null }
        pendingCount = waiting.count() - needsFixCount
    }

    private suspend fun recoverInterruptedSyncs() {
        val activeStore = orderStore ?: return
        val recoverable = activeStore.interrupted()
            .map {
                // Setting nextRetryAt to now makes an interrupted send due at once and keeps it
                // out of needsFixCount.
                it.copy(
                    stateRaw = QueueState.FAILED.raw,
                    lastError = "Предыдущая отправка была прервана. Заказ будет отправлен повторно без создания дубля.",
                    nextRetryAt = System.currentTimeMillis()
                )
            }
        if (recoverable.isNotEmpty()) activeStore.saveAll(recoverable)
    }
}
