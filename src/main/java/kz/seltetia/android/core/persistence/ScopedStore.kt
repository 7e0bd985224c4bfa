/*
 * Gives one scope's code access to the shared database for queued orders, the catalog cache and
 * the order feed. The storage key is read from the scope once. Most queries pass that key to the
 * DAOs. The save methods reject records that carry a different key, and record and feedRecord
 * build records that already carry it.
 */
package kz.seltetia.android.core.persistence

import kz.seltetia.android.core.model.ScopedIdentity

class ScopedStore(
    private val database: TazaDatabase,
    val scope: ScopedIdentity
) {
    /**
     * Captured once when the store is built, so every scoped query and both record builders use
     * the same value.
     */
    private val key = scope.storageKey

    suspend fun queued(): List<QueuedOrderRecord> =
        database.queuedOrders().forScope(key)

    suspend fun queued(day: String): List<QueuedOrderRecord> =
        database.queuedOrders().forDay(key, day)

    suspend fun pending(): List<QueuedOrderRecord> =
        database.queuedOrders().pending(key)

    suspend fun interrupted(): List<QueuedOrderRecord> =
        database.queuedOrders().interrupted(key)

    suspend fun save(record: QueuedOrderRecord) {
        // The check runs before the upsert, so a foreign record throws IllegalArgumentException
        // and nothing is written.
        require(record.scopeKey == key) { "Запись чужого scope в хранилище не попадает" }
        database.queuedOrders().upsert(record)
    }

    suspend fun saveAll(records: List<QueuedOrderRecord>) {
        // The whole list is checked before writing, so one foreign record rejects the entire
        // batch; an empty list passes and upsertAll receives nothing.
        require(records.all { it.scopeKey == key }) { "Запись чужого scope в хранилище не попадает" }
        database.queuedOrders().upsertAll(records)
    }

    suspend fun remove(clientId: String) {
        // Unlike the other queries, this delete passes only clientId, not the scope key.
        database.queuedOrders().delete(clientId)
    }

    suspend fun catalog(): CatalogCacheRecord? = database.catalogCache().get(key)

    suspend fun saveCatalog(version: String, etag: String?, payload: String) {
        // savedAt comes from the device wall clock at save time, not from the server.
        database.catalogCache().upsert(
            CatalogCacheRecord(
                scopeKey = key,
                version = version,
                etag = etag,
                savedAt = System.currentTimeMillis(),
                payload = payload
            )
        )
    }

    suspend fun feed(day: String): List<FeedOrderRecord> =
        database.feedOrders().forDay(key, day)

    suspend fun saveFeed(day: String, records: List<FeedOrderRecord>, replacingExisting: Boolean) {
        // With replacingExisting true, this scope's rows for that day are cleared first, so rows
        // missing from records disappear; with false, records are merged into what exists.
        if (replacingExisting) database.feedOrders().deleteDay(key, day)
        database.feedOrders().upsertAll(records)
    }

    /**
     * The defaults describe a new local entry with zero attempts and no error or retry times;
     * tenantId and userId are copied from the scope as strings.
     */
    fun record(
        clientId: String,
        queuedAt: Long,
        performedDay: String,
        plate: String?,
        total: Long,
        payload: String,
        stateRaw: String = "local",
        attempts: Int = 0,
        lastError: String? = null,
        lastAttemptAt: Long? = null,
        nextRetryAt: Long? = null
    ): QueuedOrderRecord = QueuedOrderRecord(
        clientId = clientId,
        scopeKey = key,
        tenantId = scope.tenantId.toString(),
        userId = scope.userId.toString(),
        queuedAt = queuedAt,
        performedDay = performedDay,
        plate = plate,
        total = total,
        stateRaw = stateRaw,
        attempts = attempts,
        lastError = lastError,
        lastAttemptAt = lastAttemptAt,
        nextRetryAt = nextRetryAt,
        payload = payload
    )

    fun feedRecord(
        id: String,
        day: String,
        performedAt: Long,
        plate: String?,
        total: Long,
        status: String,
        payload: String
    ): FeedOrderRecord = FeedOrderRecord(
        scopeKey = key,
        id = id,
        day = day,
        performedAt = performedAt,
        plate = plate,
        total = total,
        status = status,
        payload = payload
    )

    /** Удаляет все данные этого scope: очередь заказов, кэш каталога и ленту заказов. */
    suspend fun wipe() {
        // The queue, catalog cache and feed tables are each cleared by the scope key, one after
        // another.
        database.queuedOrders().deleteScope(key)
        database.catalogCache().deleteScope(key)
        database.feedOrders().deleteScope(key)
    }
}
