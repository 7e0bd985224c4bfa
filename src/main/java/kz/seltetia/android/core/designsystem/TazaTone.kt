/*
 * Semantic tones are turned into theme colors each time they are read, so a tone takes the light
 * or dark tokens of whichever TazaTheme encloses it.
 */
package kz.seltetia.android.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Semantic tones. Each maps to a foreground/fill pair resolved from the
// current `TazaColors` tokens.
enum class TazaTone {
    Neutral,
    Accent,
    Warning,
    Danger,
    ;

    /**
     * Can only be read inside a composable under TazaTheme, because it goes through Theme.colors.
     */
    val foreground: Color
        @Composable get() = when (this) {
            Neutral -> Theme.colors.inkSoft
            Accent -> Theme.colors.brand
            Warning -> Theme.colors.warning
            Danger -> Theme.colors.danger
        }

    /**
     * Pairs with foreground: for example, Warning gives warningSoft here and warning there.
     */
    val fill: Color
        @Composable get() = when (this) {
            Neutral -> Theme.colors.surfaceSunken
            Accent -> Theme.colors.brandSoft
            Warning -> Theme.colors.warningSoft
            Danger -> Theme.colors.dangerSoft
        }
}
