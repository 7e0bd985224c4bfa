/*
 * Posts a new advance built from the form state and the amount, then calls onSaved on success or
 * puts model.handle's message in error; saving is cleared either way.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import java.time.LocalDate
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.nilIfBlank
import kz.seltetia.android.core.network.AdvanceBody
import kz.seltetia.android.core.network.CreatedResponse

internal suspend fun saveAdvance(
    model: AppViewModel,
    value: Long,
    onSaved: () -> Unit,
    employeeId: MutableState<String>,
    date: MutableState<LocalDate>,
    comment: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        model.api.post<AdvanceBody, CreatedResponse>(
            "/advances",
            AdvanceBody(
                employeeId = employeeId.value,
                amount = value,
                date = BusinessDate.string(date.value),
                comment = comment.value.nilIfBlank(),
            ),
        )
        // Runs only when the post returns without throwing.
        onSaved()
    } catch (e: Throwable) {
        // Catching Throwable also catches coroutine cancellation, which then appears as an error.
        error.value = model.handle(e)
    } finally {
        // Cleared in finally so neither path leaves the form marked as saving.
        saving.value = false
    }
}
