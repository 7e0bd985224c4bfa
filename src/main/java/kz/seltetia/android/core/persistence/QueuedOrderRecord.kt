package kz.seltetia.android.core.persistence

/**
 * A new record starts in state "local" with no attempts, error or retry time set.
 */
internal data class QueuedOrderRecord(
  val clientId: String,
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
