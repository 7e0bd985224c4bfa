/*
 * Fixed corner radii in dp, growing from controls to sheets.
 */
package kz.seltetia.android.core.designsystem

import androidx.compose.ui.unit.dp

/** Corner radii. */
object TazaRadius {
    val control = 16.dp
    val chip = 18.dp
    val card = 24.dp
    val dock = 28.dp
    val sheet = 32.dp
}
