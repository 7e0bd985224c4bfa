/*
 * Composition local for the AppearanceStore; reading it without a provider throws.
 */
package kz.seltetia.android.core.designsystem

import androidx.compose.runtime.compositionLocalOf

val LocalAppearanceStore = compositionLocalOf<AppearanceStore> {
    error("AppearanceStore не предоставлен")
}
