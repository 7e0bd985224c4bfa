/*
 * Immutable holder for bonus rule settings, where threshold and value stay as unparsed strings.
 */
package kz.seltetia.android.feature.ops

/**
 * As a data class, it is changed through copy(), which returns a new instance.
 */
internal data class BonusDraft(val metric: String = "shift_revenue", val threshold: String = "",
                              val reward: String = "percent", val value: String = "", val perShift: Boolean = false)
