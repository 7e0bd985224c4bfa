package kz.seltetia.android.core.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The last catalog received for one scope: its version, ETag (null when the server sent none),
 * the device time it was saved and the catalog JSON.
 */
@Entity(tableName = "catalog_cache")
data class CatalogCacheRecord(
  @PrimaryKey val scopeKey: String,
  val version: String,
  val etag: String?,
  val savedAt: Long,
  val payload: String,
)
