package kz.seltetia.android.feature.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ExpenseTemplate
import kz.seltetia.android.core.network.ExpensesResponse

/**
 * Template list for the expenses screen. Only users with model.canWrite get the add button and the
 * active switches; everyone else sees categories and amounts.
 */
@Composable
private fun LazyItemScope.expenseTemplatesItem(
    scope: CoroutineScope,
    model: AppViewModel,
    period: Period,
    templatesState: MutableState<Loadable<ExpensesResponse>>,
    templateDialogVisible: MutableState<Boolean>,
) {
    val tLoadable = templatesLoadable(templatesState)
    LoadableContent(tLoadable, onRetry = { reloadTemplates(scope, model, period, templatesState) }) { tData ->
        if (model.canWrite) {
            TazaAddButton(
                label = "Новый шаблон",
                onClick = { setTemplateDialogVisible(templateDialogVisible, true) },
                icon = TazaIcons.repeat,
            )
        }
        // The add button above still shows when the list is empty, so the first template can be
        // created from the empty state.
        if (tData.templates.isEmpty()) {
            TazaEmptyState(
                title = "Шаблонов нет",
                description = "Аренда, интернет, зарплата охранника — то, что повторяется каждый месяц.",
                icon = TazaIcons.repeat,
            )
        } else {
            TazaCard {
                // A divider goes only before rows after the first, so n templates get n - 1
                // dividers.
                tData.templates.forEachIndexed { tIndex, t ->
                    if (tIndex > 0) TazaDivider()
                    // The comment is appended only when non-null, e.g. day 5 with comment "офис"
                    // gives "Каждое 5-е число · офис".
                    TazaRow(
                        title = t.category,
                        subtitle = "Каждое ${t.dayOfMonth}-е число" + (t.comment?.let { " · $it" } ?: ""),
                        leadingIcon = TazaIcons.repeat,
                        trailing = {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                                MoneyValue(minorUnits = t.amount)
                                if (model.canWrite) {
                                    Switch(
                                        checked = t.isActive,
                                        onCheckedChange = { active -> onTemplateActiveChanged(scope, model, t, period, templatesState, active) },
                                    )
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

private fun reloadTemplates(
    scope: CoroutineScope,
    model: AppViewModel,
    period: Period,
    templatesState: MutableState<Loadable<ExpensesResponse>>,
) {
    // Work runs in the caller's scope and is cancelled with it.
    scope.launch { loadTemplatesTask(model, period, templatesState) }
}

private fun onTemplateActiveChanged(
    scope: CoroutineScope,
    model: AppViewModel,
    t: ExpenseTemplate,
    period: Period,
    templatesState: MutableState<Loadable<ExpensesResponse>>,
    active: Boolean,
) {
    scope.launch { updateTemplateActiveTask(model, t, active, period, templatesState) }
}

private fun dismissAndRefreshTemplates(
    scope: CoroutineScope,
    templateDialogVisible: MutableState<Boolean>,
    model: AppViewModel,
    period: Period,
    templatesState: MutableState<Loadable<ExpensesResponse>>,
) {
    // The dialog closes at once. The refresh is launched and not awaited, so closing never waits
    // for the network.
    setTemplateDialogVisible(templateDialogVisible, false)
    scope.launch { refreshTemplatesTask(model, period, templatesState) }
}
