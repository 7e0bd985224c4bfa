package kz.seltetia.android.core.designsystem

import androidx.compose.runtime.Composable

/** Theme accessor for the current color tokens. */
object Theme {
    /**
     * Resolves through composition, so colors follow whichever TazaColors the nearest provider
     * supplies.
     */
    val colors: TazaColors
        @Composable get() = LocalTazaColors.current
}
