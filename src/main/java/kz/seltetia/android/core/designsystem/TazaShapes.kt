/*
 * Corner shapes built from the TazaRadius tokens.
 */
package kz.seltetia.android.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape

object TazaShapes {
    val control = RoundedCornerShape(TazaRadius.control)
    val chip = RoundedCornerShape(TazaRadius.chip)
    val card = RoundedCornerShape(TazaRadius.card)
    val dock = RoundedCornerShape(TazaRadius.dock)
    /**
     * Only the top corners are rounded; the bottom corners stay square.
     */
    val sheet = RoundedCornerShape(TazaRadius.sheet, TazaRadius.sheet)
    /**
     * An int is a percent, so 50 gives fully round ends.
     */
    val pill = RoundedCornerShape(50)
}
