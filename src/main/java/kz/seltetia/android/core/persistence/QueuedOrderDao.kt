package kz.seltetia.android.core.persistence

/**
 * Holds orders awaiting upload, keyed by clientId and grouped by scopeKey.
 */
internal interface QueuedOrderDao {
  suspend fun pending(scopeKey: String): List<QueuedOrderRecord>

  /**
   * Returns null when no record has that clientId.
   */
  suspend fun byId(clientId: String): QueuedOrderRecord?

  suspend fun interrupted(scopeKey: String): List<QueuedOrderRecord>

  suspend fun upsert(record: QueuedOrderRecord)

  suspend fun upsertAll(records: List<QueuedOrderRecord>)

  suspend fun delete(clientId: String)

  suspend fun deleteScope(scopeKey: String)

  suspend fun forScope(scopeKey: String): List<QueuedOrderRecord>

  suspend fun forDay(scopeKey: String, day: String): List<QueuedOrderRecord>
}
