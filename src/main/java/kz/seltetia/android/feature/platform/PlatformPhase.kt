/*
 * Three mutually exclusive states; only SignedIn carries the admin value.
 */
package kz.seltetia.android.feature.platform

sealed interface PlatformPhase {
    data object Checking : PlatformPhase
    data object Locked : PlatformPhase
    data class SignedIn(val admin: PlatformAdmin) : PlatformPhase
}
