/*
 * Names the three tones that a BannerMessage can carry.
 */
package kz.seltetia.android

enum class BannerTone { ERROR, WARNING, SUCCESS }
