/*
 * Shows one employee, picked by id out of the whole staff list, with a card, the worker link, pay,
 * edit, activation and deletion. The full StaffResponse lives in state, and each action helper
 * gets that state, the shared busy flag or onBack. editing and deleting hold the employee that a
 * sheet or dialog is open for, and null closes it. The page is drawn from whatever the latest load
 * holds, so a reload that no longer has the id turns it into the not-found state.
 */
package kz.seltetia.android.feature.ops

import android.content.Intent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.network.StaffEmployee
import kz.seltetia.android.core.network.StaffResponse

@Composable
fun EmployeeDetailScreen(model: AppViewModel, employeeId: String, onPay: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Holds the whole staff list, not one employee; the employee is looked up by id on each
    // recomposition.
    val state = remember { mutableStateOf<Loadable<StaffResponse>>(Loadable.Idle) }
    // Reissue, activation and deletion share this one flag, so while any of them runs all three
    // buttons are disabled; it is set before the coroutine starts and then handed to the helper.
    val busy = remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<StaffEmployee?>(null) }
    var deleting by remember { mutableStateOf<StaffEmployee?>(null) }

    // Keyed on employeeId, so showing another employee in the same slot starts a fresh load.
    LaunchedEffect(employeeId) { employeeDetailInitialLoad(model, state) }

    // Used only for the title; while loading, or when the id is missing, the title falls back to
    // «Сотрудник».
    val found = state.value.valueOrNull?.employees?.firstOrNull { it.id == employeeId }
    TazaScreen(title = found?.name ?: "Сотрудник", onBack = onBack, onRefresh = { employeeDetailReload(model, state) }) {
        item {
            LoadableContent(state.value, onRetry = { scope.launch { employeeDetailReload(model, state) } }) { staff ->
                val employee = staff.employees.firstOrNull { it.id == employeeId }
                // A loaded list without this id, for example after a deletion elsewhere, shows an
                // empty state instead of the card.
                if (employee == null) {
                    TazaEmptyState("Сотрудник не найден", TazaIcons.personOff, description = "Возможно, его удалили")
                    return@LoadableContent
                }
                TazaCard {
                    Text(employee.name, style = MaterialTheme.typography.titleMedium, color = Theme.colors.ink)
                    employee.phone?.let { Text(TazaPhone.format(it), style = MaterialTheme.typography.bodyMedium, color = Theme.colors.inkSoft) }
                    // roleBadge can return null, and then no role pill is drawn.
                    StaffDeletion.roleBadge(employee.roleName)?.let { StatusPill(it, TazaTone.Accent) }
                    if (!employee.isActive) StatusPill("Неактивен", TazaTone.Warning)
                    StaffPayLine(employee)
                }
                // The link card appears when there is a link to share or the user may issue one; a
                // reader with no link sees no card.
                if (employee.workerLink != null || model.canWrite) {
                    TazaCard {
                        TazaSectionHeader("Ссылка для сотрудника", icon = TazaIcons.link)
                        employee.workerLink?.let { link ->
                            Text(link, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
                            // Shares the link as plain text through the system chooser;
                            // runCatching keeps a failing startActivity from crashing the screen.
                            TazaSecondaryButton("Отправить ссылку", onClick = {
                                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                                runCatching { context.startActivity(Intent.createChooser(send, null)) }
                            }, fullWidth = true)
                        }
                        if (model.canWrite) {
                            TazaSecondaryButton("Перевыпустить ссылку", onClick = {
                                busy.value = true
                                scope.launch { linkEmployee(model, employee, state, busy) }
                            }, enabled = !busy.value, fullWidth = true)
                        }
                    }
                }
                // Depends on seesFinance alone, not on canWrite.
                if (model.seesFinance) TazaSecondaryButton("Оплата", onClick = onPay, icon = TazaIcons.money, fullWidth = true)
                if (model.canWrite) {
                    TazaSecondaryButton("Изменить", onClick = { editing = employee }, fullWidth = true)
                    // One button both deactivates and reactivates; its label and tone follow
                    // isActive at the time of drawing.
                    TazaSecondaryButton(
                        if (employee.isActive) "Деактивировать" else "Вернуть в работу",
                        onClick = {
                            busy.value = true
                            scope.launch { toggleEmployeeActive(model, employee, state, busy) }
                        },
                        tone = if (employee.isActive) TazaTone.Warning else TazaTone.Accent,
                        enabled = !busy.value, fullWidth = true,
                    )
                    // Deletion needs StaffDeletion.canDelete over the owner role and active state,
                    // and it sits inside the canWrite block, so both must allow it.
                    if (StaffDeletion.canDelete(model.isOwner, employee.isActive)) {
                        TazaSecondaryButton(StaffDeletion.BUTTON_TITLE, onClick = { deleting = employee }, tone = TazaTone.Danger, enabled = !busy.value, fullWidth = true)
                    }
                }
            }
        }
    }

    // After a save the sheet closes first, then the staff list is reloaded so the card and title
    // show the new values.
    editing?.let { employee ->
        EmployeeFormSheet(model, employee, onDismiss = { editing = null }) {
            editing = null
            scope.launch { employeeDetailReload(model, state) }
        }
    }
    // The dialog is cleared before the delete starts, and deleteEmployee receives onBack instead
    // of the state.
    deleting?.let { employee ->
        TazaConfirmDialog(
            title = StaffDeletion.BUTTON_TITLE,
            message = StaffDeletion.employeeConfirm(employee.name),
            confirmLabel = "Удалить",
            onConfirm = {
                deleting = null
                busy.value = true
                scope.launch { deleteEmployee(model, employee, onBack, busy) }
            },
            onDismiss = { deleting = null },
        )
    }
}
