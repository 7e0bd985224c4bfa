package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.PersonRef

/**
 * Turns the chosen ids into a save. Whether it succeeds or fails, the saving flag is cleared, so
 * the sheet never stays stuck in its saving state.
 */
internal suspend fun peopleSheetSave(
    onSave: suspend (List<String>) -> Unit,
    people: List<PersonRef>,
    model: AppViewModel,
    chosen: MutableState<Set<String>>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // Keep the order of the people list, not the order of selection
        val ids = people.map { it.id }.filter { it in chosen.value }
        onSave(ids)
    } catch (e: Throwable) {
        // A failure is shown as the message from model.handle and is not rethrown; a cancelled
        // coroutine ends here with its cancellation.
        currentCoroutineContext().ensureActive()
        error.value = model.handle(e)
    } finally {
        saving.value = false
    }
}
