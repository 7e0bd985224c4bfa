/*
 * Sends a PATCH that sets one expense template's active flag to the given boolean, then reloads
 * the templates screen into the shared state. Errors from either step go to the view model's
 * report method.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ActivityBody
import kz.seltetia.android.core.network.ExpenseTemplate
import kz.seltetia.android.core.network.ExpensesResponse
import kz.seltetia.android.core.network.MutationResponse

internal class ExpenseTemplateToggleAction(
    private val model: AppViewModel,
    private val template: ExpenseTemplate,
    private val on: Boolean,
    private val period: Period,
    private val state: MutableState<Loadable<ExpensesResponse>>,
) {
    suspend operator fun invoke() {
        try {
            model.api.patch<ActivityBody, MutationResponse>(
                "/expenses/templates/${template.id}",
                ActivityBody(on),
            )
            // This reload is reached only after the PATCH call returns without throwing.
            expenseTemplatesScreenLoad(model, period, state)
        } catch (e: Throwable) {
            model.report(e)
        }
    }
}
