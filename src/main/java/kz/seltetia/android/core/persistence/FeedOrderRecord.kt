/*
 * Defines one feed_orders row, unique per scopeKey and id, with an index on scopeKey and day that
 * serves the per-day lookups.
 */
package kz.seltetia.android.core.persistence

import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "feed_orders", primaryKeys = ["scopeKey", "id"], indices = [Index("scopeKey", "day")])
data class FeedOrderRecord(
  val scopeKey: String,
  val id: String,
  val day: String,
  val performedAt: Long,
  val plate: String?,
  val total: Long,
  val status: String,
  val payload: String,
)
