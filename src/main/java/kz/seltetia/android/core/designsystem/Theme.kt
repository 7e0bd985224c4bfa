/*
 * Picks the light or dark color token set, publishes it through a composition local and maps it
 * onto Material 3 roles, so Material components and Taza components draw from the same colors.
 * Theme.colors reads that local, so content must sit inside TazaTheme.
 */
package kz.seltetia.android.core.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/** Theme accessor for the current color tokens. */
object Theme {
    val colors: TazaColors
        /**
         * Returns the tokens supplied by the nearest enclosing TazaTheme provider.
         */
        @Composable get() = LocalTazaColors.current
}

/** Root theme: the token set for [appearance] (SYSTEM follows the device) under a matching MaterialTheme. */
@Composable
fun TazaTheme(appearance: Appearance, content: @Composable () -> Unit) {
    val dark = when (appearance) {
        Appearance.LIGHT -> false
        Appearance.DARK -> true
        // For example, SYSTEM on a device in dark mode yields the Dark tokens and darkColorScheme.
        Appearance.SYSTEM -> isSystemInDarkTheme()
    }
    val c = if (dark) TazaColors.Dark else TazaColors.Light
    // The default Material scheme is the base, so any role not overridden below keeps its Material
    // default.
    val scheme = if (dark) darkColorScheme() else lightColorScheme()
    // The provider wraps MaterialTheme, so content sees both the tokens and the matching scheme.
    CompositionLocalProvider(LocalTazaColors provides c) {
        MaterialTheme(
            colorScheme = scheme.copy(
                primary = c.brandFill, onPrimary = c.onBrand, primaryContainer = c.brandSoft,
                background = c.canvas, onBackground = c.ink, surface = c.surface, onSurface = c.ink,
                surfaceVariant = c.surfaceSunken, onSurfaceVariant = c.inkSoft, surfaceContainerHigh = c.surface,
                surfaceContainerLow = c.surface, outline = c.line, outlineVariant = c.lineSoft,
                error = c.danger, errorContainer = c.dangerSoft,
            ),
            content = content,
        )
    }
}

/** Amount style: tabular digits so sums line up in columns. */
fun TextStyle.money(weight: FontWeight = FontWeight.Medium): TextStyle = copy(fontWeight = weight, fontFeatureSettings = "tnum")
