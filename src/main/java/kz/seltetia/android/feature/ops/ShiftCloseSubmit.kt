/*
 * Closes a shift by posting the actual cash, Kaspi and card totals plus the comment to that
 * shift's close endpoint, and calls onDone only when the post returns without throwing.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.nilIfBlank
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.ShiftCloseBody

internal suspend fun shiftCloseSubmit(
    model: AppViewModel,
    shiftId: String,
    cashActual: Long,
    kaspiActual: Long,
    cardActual: Long,
    onDone: () -> Unit,
    comment: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        model.api.post<ShiftCloseBody, MutationResponse>(
            "/shifts/$shiftId/close",
            ShiftCloseBody(cashActual, kaspiActual, cardActual, comment.value.nilIfBlank()),
        )
        onDone()
    } catch (e: Throwable) {
        // Any throwable becomes the message from model.handle and is not rethrown, so onDone is
        // skipped.
        error.value = model.handle(e)
    } finally {
        // Runs after success and failure alike, so saving is always cleared.
        saving.value = false
    }
}
