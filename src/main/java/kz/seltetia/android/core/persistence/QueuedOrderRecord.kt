/*
 * Describes one queued_orders row keyed by clientId. The defaults give a fresh record the state
 * 'local', with no attempts, no error and no retry times.
 */
package kz.seltetia.android.core.persistence

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The stateRaw index serves the state filters in QueuedOrderDao.
 */
@Entity(tableName = "queued_orders", indices = [Index("scopeKey"), Index("stateRaw")])
data class QueuedOrderRecord(
  @PrimaryKey val clientId: String,
  val scopeKey: String,
  val tenantId: String,
  val userId: String,
  val queuedAt: Long,
  val performedDay: String,
  val plate: String?,
  val total: Long,
  val stateRaw: String = "local",
  val attempts: Int = 0,
  val lastError: String? = null,
  val lastAttemptAt: Long? = null,
  val nextRetryAt: Long? = null,
  val payload: String,
)
