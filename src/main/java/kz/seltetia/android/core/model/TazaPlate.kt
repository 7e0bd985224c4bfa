/*
 * Normalizes a plate string to at most twelve uppercase letters and digits, dropping all other
 * characters.
 */
package kz.seltetia.android.core.model

import java.util.Locale

object TazaPlate {
    fun normalize(value: String): String =
        value
            .uppercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
            .take(12)
}
