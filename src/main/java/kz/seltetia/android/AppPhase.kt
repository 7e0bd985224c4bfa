package kz.seltetia.android

/**
 * Top-level launch state — which full-screen gate the app renders before the main shell.
 */
sealed interface AppPhase {
    /** The splash screen while the session is still being resolved. */
    data object Launching : AppPhase

    /** Nothing signed in — show the login form. */
    data object SignedOut : AppPhase

    /** A platform admin is signed in — show the platform surface instead of any store's data. */
    data object Platform : AppPhase

    /** A store is signed in but is not allowed to work right now. */
    data object Locked : AppPhase

    /** Main authenticated shell. */
    data object SignedIn : AppPhase

    /** A stored session couldn't be restored; carries the message to show the user. */
    data class RestoreFailed(val message: String) : AppPhase
}
