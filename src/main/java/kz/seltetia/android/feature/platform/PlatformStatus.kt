/*
 * Maps status strings to a closed set of singleton cases plus an Unknown wrapper, and each case
 * keeps its string in raw, so from(x).raw equals x for any input.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.Serializable

@Serializable(with = PlatformStatusSerializer::class)
sealed class PlatformStatus(val raw: String) {
    data object Trial : PlatformStatus("trial")
    data object Pending : PlatformStatus("pending")
    data object Active : PlatformStatus("active")
    data object Expiring : PlatformStatus("expiring")
    data object Expired : PlatformStatus("expired")
    data object Trashed : PlatformStatus("trashed")
    data object Disabled : PlatformStatus("disabled")
    /**
     * Holds any unmatched string unchanged, so it still reads back through raw.
     */
    data class Unknown(val value: String) : PlatformStatus(value)

    companion object {
        /**
         * Matching is exact and case-sensitive: "Active" yields Unknown("Active"), not Active.
         */
        fun from(raw: String): PlatformStatus = when (raw) {
            "expiring" -> Expiring
            "active" -> Active
            "expired" -> Expired
            "trashed" -> Trashed
            "pending" -> Pending
            "trial" -> Trial
            "disabled" -> Disabled
            else -> Unknown(raw)
        }
    }
}
