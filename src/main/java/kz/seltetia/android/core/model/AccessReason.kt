/*
 * Parses raw status text into an access reason, defaulting unknown text to expired.
 */
package kz.seltetia.android.core.model

enum class AccessReason {
    active, trial, pending, expired, disabled;

    companion object {
        fun of(raw: String): AccessReason =
            entries.firstOrNull { it.name == raw } ?: expired
    }
}
