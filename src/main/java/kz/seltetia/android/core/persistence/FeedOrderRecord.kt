package kz.seltetia.android.core.persistence

/**
 * Fields are in the same order as the DAO's positional constructor call, so reordering them breaks
 * reads.
 */
internal data class FeedOrderRecord(
  val scopeKey: String,
  val id: String,
  val day: String,
  val performedAt: Long,
  val plate: String?,
  val total: Long,
  val status: String,
  val payload: String,
)
