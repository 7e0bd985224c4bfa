/*
 * Fixed spacing steps in dp, from a 2 dp hair gap up to 32 dp for sections.
 */
package kz.seltetia.android.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object TazaSpacing {
    val hair: Dp = 2.dp
    val tight: Dp = 4.dp
    val snug: Dp = 8.dp
    val base: Dp = 12.dp
    val loose: Dp = 16.dp
    val wide: Dp = 24.dp
    val section: Dp = 32.dp
}
