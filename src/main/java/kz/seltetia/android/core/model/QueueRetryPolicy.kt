/*
 * Computes exponential backoff delays for retrying queued items and checks whether a scheduled
 * retry time has arrived.
 */
package kz.seltetia.android.core.model

object QueueRetryPolicy {
    fun delaySeconds(attempt: Int): Long {
        // 2,4,8,16,32,64,128,256 — экспоненциально, с потолком в 5 минут.
        val bounded = attempt.coerceIn(1, 8)
        val exp = 1 shl (bounded - 1)
        return minOf(300L, exp * 2L)
    }

    /**
     * An item with no retry time set is never due.
     */
    fun isDue(nextRetryAtMillis: Long?, nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (nextRetryAtMillis == null) {
            return false
        }
        return nextRetryAtMillis <= nowMillis
    }
}
