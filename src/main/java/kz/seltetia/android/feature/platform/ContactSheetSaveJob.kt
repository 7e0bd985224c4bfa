/*
 * Trims phone and note, passes them to onSave as one PlatformContactBody while isBusy is true, and
 * closes the sheet only when onSave returns true.
 */
package kz.seltetia.android.feature.platform

import androidx.compose.runtime.MutableState

internal suspend fun contactSheetSaveJob(
    onSave: suspend (PlatformContactBody) -> Boolean,
    onDismiss: () -> Unit,
    isBusy: MutableState<Boolean>,
    phone: MutableState<String>,
    note: MutableState<String>,
) {
    isBusy.value = true
    // Blank input is sent as null
    val p = phone.value.trim().ifEmpty { null }
    val n = note.value.trim().ifEmpty { null }
    val ok = onSave(PlatformContactBody(p, n))
    // Cleared for both true and false results.
    isBusy.value = false
    if (ok) onDismiss()
}
