/*
 * Room DAO for cached feed orders, keyed by scopeKey and business day. upsertAll replaces rows
 * that clash on the primary key. forDay returns the newest performedAt first. The two deletes
 * clear one day or a whole scope.
 */
package kz.seltetia.android.core.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Cached feed pages, partitioned by scopeKey and business day. */
@Dao
interface FeedOrderDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertAll(records: List<FeedOrderRecord>)

  @Query("SELECT * FROM feed_orders WHERE scopeKey = ? AND day = ? ORDER BY performedAt DESC")
  suspend fun forDay(scopeKey: String, day: String): List<FeedOrderRecord>

  @Query("DELETE FROM feed_orders WHERE scopeKey = ? AND day = ?")
  suspend fun deleteDay(scopeKey: String, day: String)

  @Query("DELETE FROM feed_orders WHERE scopeKey = ?")
  suspend fun deleteScope(scopeKey: String)
}
