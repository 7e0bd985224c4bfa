/*
 * Room DAO for the catalog cache. get returns at most one row for a scope, upsert replaces a
 * scope's row on a primary key clash, and deleteScope removes that row.
 */
package kz.seltetia.android.core.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** One cached catalog per scopeKey. */
@Dao
interface CatalogCacheDao {
  @Query("SELECT * FROM catalog_cache WHERE scopeKey = ? LIMIT 1")
  suspend fun get(scopeKey: String): CatalogCacheRecord?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsert(record: CatalogCacheRecord)

  @Query("DELETE FROM catalog_cache WHERE scopeKey = ?")
  suspend fun deleteScope(scopeKey: String)
}
