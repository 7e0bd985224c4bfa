/*
 * Holds banner text and tone; ids default to a rising counter from zero.
 */
package kz.seltetia.android

data class BannerMessage(val text: String, val tone: BannerTone, val id: Long = nextId++) {
    companion object { private var nextId = 0L }
}
