/*
 * Declares Room queries over queued_orders, where each row is keyed by clientId, grouped by
 * scopeKey and filtered by the text state held in stateRaw.
 */
package kz.seltetia.android.core.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QueuedOrderDao {
  /**
   * Returns rows in state 'local' or 'failed', oldest queuedAt first, so earlier entries come out
   * ahead of later ones.
   */
  @Query("SELECT * FROM queued_orders WHERE scopeKey = ? AND stateRaw IN ('local', 'failed') ORDER BY queuedAt ASC")
  suspend fun pending(scopeKey: String): List<QueuedOrderRecord>

  @Query("SELECT * FROM queued_orders WHERE clientId = ? LIMIT 1")
  suspend fun byId(clientId: String): QueuedOrderRecord?

  @Query("SELECT * FROM queued_orders WHERE scopeKey = ? AND stateRaw = 'syncing'")
  suspend fun interrupted(scopeKey: String): List<QueuedOrderRecord>

  /**
   * REPLACE on a clientId that is already stored overwrites that whole row, including attempts and
   * lastError.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsert(record: QueuedOrderRecord)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertAll(records: List<QueuedOrderRecord>)

  @Query("DELETE FROM queued_orders WHERE clientId = ?")
  suspend fun delete(clientId: String)

  @Query("DELETE FROM queued_orders WHERE scopeKey = ?")
  suspend fun deleteScope(scopeKey: String)

  /**
   * Lists rows newest first. forDay narrows the same ordering to one performedDay.
   */
  @Query("SELECT * FROM queued_orders WHERE scopeKey = ? ORDER BY queuedAt DESC")
  suspend fun forScope(scopeKey: String): List<QueuedOrderRecord>

  @Query("SELECT * FROM queued_orders WHERE scopeKey = ? AND performedDay = ? ORDER BY queuedAt DESC")
  suspend fun forDay(scopeKey: String, day: String): List<QueuedOrderRecord>
}
