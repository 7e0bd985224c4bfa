/*
 * Enumerates the three theme choices, each pairing a stored key with a display title and an icon.
 */
package kz.seltetia.android.core.designsystem

import androidx.compose.ui.graphics.vector.ImageVector

enum class Appearance(val key: String, val title: String) {
    LIGHT("light", "Светлая"),
    DARK("dark", "Тёмная"),
    SYSTEM("system", "Система");

    val icon: ImageVector
        get() = when (this) {
            LIGHT -> TazaIcons.sun
            DARK -> TazaIcons.moon
            SYSTEM -> TazaIcons.themeAuto
        }

    companion object {
        val DEFAULT = LIGHT

        /**
         * A null or unknown key, such as a never-saved preference, yields LIGHT.
         */
        fun from(key: String?): Appearance = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
