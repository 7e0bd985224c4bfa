/*
 * Keeps the chosen appearance in private shared preferences under mode and mirrors it in Compose
 * state, so composables reading value recompose after set.
 */
package kz.seltetia.android.core.designsystem

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Хранение выбранной темы. */
class AppearanceStore(context: Context) {
    private val prefs = context.getSharedPreferences("taza.appearance", Context.MODE_PRIVATE)

    var value by mutableStateOf(Appearance.from(prefs.getString("mode", null)))
        private set

    fun set(appearance: Appearance) {
        value = appearance
        // The state changes first, so the UI updates at once while apply writes to disk in the
        // background.
        prefs.edit().putString("mode", appearance.key).apply()
    }
}
