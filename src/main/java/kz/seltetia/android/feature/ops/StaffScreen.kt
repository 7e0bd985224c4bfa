/*
 * Lists a workplace's employees and administrators, with sheets for adding or editing an employee
 * and for inviting an administrator. Data goes through the generic load extension into one
 * Loadable state, which StaffScreen renders and reloads after an employee save. The sheets keep
 * their own field state and hand it, with error and saving holders, to the save functions. The
 * invite sheet has two stages: a form, then the issued code and link, with the switch driven by
 * its issued state.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.Routes
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaToggleRow
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.PayDescribe
import kz.seltetia.android.core.network.CreatedInvite
import kz.seltetia.android.core.network.PayType
import kz.seltetia.android.core.network.StaffEmployee
import kz.seltetia.android.core.network.StaffResponse

/** Fills [state] from [fetch]: the spinner only when nothing is shown yet; a later failure goes to the banner. */
internal suspend fun <T> AppViewModel.load(state: MutableState<Loadable<T>>, fetch: suspend () -> T) {
    // A refresh keeps the loaded list visible rather than switching back to the spinner.
    if (state.value.valueOrNull == null) state.value = Loadable.Loading
    try {
        state.value = Loadable.Loaded(fetch())
    } catch (e: Throwable) {
        // A null or empty message from handle leaves state untouched and shows no banner.
        val message = handle(e)?.takeIf { it.isNotEmpty() } ?: return
        // Failing before anything loaded gives the Failed screen with retry; failing later shows a
        // warning banner over the old data.
        if (state.value.valueOrNull == null) state.value = Loadable.Failed(message) else show(message, BannerTone.WARNING)
    }
}

/** The pay line under a person: the scheme in words, or a warning that none is set. */
@Composable
internal fun StaffPayLine(employee: StaffEmployee) {
    // An employee without a payment object gets no line at all.
    val payment = employee.payment ?: return
    Text(
        if (PayDescribe.isMissing(payment)) "оплата не задана" else PayDescribe.personLine(payment),
        style = MaterialTheme.typography.bodySmall,
        color = if (PayDescribe.isMissing(payment)) Theme.colors.warning else Theme.colors.inkSoft,
    )
}

@Composable
fun StaffScreen(model: AppViewModel, navController: NavHostController, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Loadable<StaffResponse>>(Loadable.Idle) }
    // These two flags decide whether the add-employee sheet and the invite sheet are shown.
    var adding by remember { mutableStateOf(false) }
    var inviting by remember { mutableStateOf(false) }

    // Runs once when the screen enters composition; pull-to-refresh and retry call the same
    // loader.
    LaunchedEffect(Unit) { staffScreenLoad(model, state) }

    TazaScreen(title = "Сотрудники", onBack = onBack, onRefresh = { staffScreenLoad(model, state) }) {
        item {
            LoadableContent(state.value, onRetry = { scope.launch { staffScreenLoad(model, state) } }) { staff ->
                if (model.seesFinance) {
                    // The pay card is shown only to users who see finance.
                    TazaCard(Modifier.clickable { navController.navigate(Routes.PAY) }) { staffPayRow() }
                }
                TazaCard {
                    TazaSectionHeader("Сотрудники", icon = TazaIcons.staff)
                    if (staff.employees.isEmpty()) TazaEmptyState("Сотрудников пока нет", TazaIcons.staff)
                    staff.employees.forEachIndexed { i, employee ->
                        if (i > 0) TazaDivider()
                        TazaRow(
                            title = employee.name,
                            subtitle = employee.phone,
                            chevron = true,
                            modifier = Modifier.alpha(if (employee.isActive) 1f else 0.55f)
                                .clickable { navController.navigate(Routes.employee(employee.id)) },
                            trailing = {
                                StaffDeletion.roleBadge(employee.roleName)?.let { StatusPill(it, TazaTone.Accent) }
                                if (!employee.isActive) StatusPill("неактивен")
                            },
                        )
                        StaffPayLine(employee)
                    }
                }
                if (model.canWrite) TazaAddButton("Добавить сотрудника", { adding = true }, icon = TazaIcons.personAdd)
                TazaCard {
                    TazaSectionHeader("Администраторы", icon = TazaIcons.lock)
                    if (staff.users.isEmpty()) TazaEmptyState("Администраторов нет", TazaIcons.lock)
                    staff.users.forEachIndexed { i, user ->
                        if (i > 0) TazaDivider()
                        // Null entries are dropped, so a user with a login, finance and export
                        // rights gets "login · финансы · выгрузка". An empty list becomes a null
                        // subtitle below.
                        val rights = listOfNotNull(
                            user.login,
                            "финансы".takeIf { user.canSeeFinance },
                            "сотрудники".takeIf { user.canManageStaff },
                            "выгрузка".takeIf { user.canExport },
                            "неактивен".takeIf { !user.isActive },
                        )
                        TazaRow(
                            title = user.name,
                            subtitle = rights.joinToString(" · ").ifEmpty { null },
                            chevron = true,
                            modifier = Modifier.clickable { navController.navigate(Routes.admin(user.id)) },
                        )
                    }
                }
                if (model.canWrite) TazaAddButton("Пригласить администратора", { inviting = true })
            }
        }
    }

    if (adding) {
        // A null employee opens the sheet in add mode; after a save the sheet closes and the list
        // reloads.
        EmployeeFormSheet(model, null, onDismiss = { adding = false }) {
            adding = false
            scope.launch { staffScreenLoad(model, state) }
        }
    }
    // Closing the invite sheet does not reload the list.
    if (inviting) InviteSheet(model) { inviting = false }
}

/** Adds an employee ([employee] null) or edits one; the save is [saveEmployeeForm]. */
@Composable
internal fun EmployeeFormSheet(model: AppViewModel, employee: StaffEmployee?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(employee?.name.orEmpty()) }
    val phone = remember { mutableStateOf(employee?.phone.orEmpty()) }
    // A missing or UNKNOWN pay type defaults to PERCENT, so the menu always starts on a known
    // value.
    val payType = remember { mutableStateOf(employee?.pay?.takeIf { it != PayType.UNKNOWN } ?: PayType.PERCENT) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }

    TazaSheet(
        title = if (employee == null) "Новый сотрудник" else "Изменить сотрудника",
        onDismiss = onDismiss,
        onPrimary = {
            saving.value = true; error.value = null
            scope.launch { saveEmployeeForm(model, employee, onSaved, name, phone, payType, error, saving) }
        },
        primaryLabel = "Сохранить",
        primaryEnabled = name.value.isNotBlank(),
        primaryLoading = saving.value,
    ) {
        TazaCard {
            TazaFormField("Имя") {
                TazaTextField(name.value, { name.value = it }, placeholder = "Как зовут сотрудника")
            }
            TazaFormField("Телефон") {
                TazaTextField(phone.value, { phone.value = it }, placeholder = "Необязательно", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            }
            TazaFormField("Оплата") {
                // Only PayType.known is offered, so UNKNOWN can never be picked here.
                TazaMenuField(PayType.known.map { it to it.title }, payType.value, { payType.value = it })
            }
        }
        error.value?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
    }
}

/** Invites an administrator with the chosen rights and then shows the issued code and link. */
@Composable
private fun InviteSheet(model: AppViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val canSeeFinance = remember { mutableStateOf(false) }
    val canManageStaff = remember { mutableStateOf(false) }
    val canExport = remember { mutableStateOf(false) }
    val issued = remember { mutableStateOf<CreatedInvite?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Read once per recomposition; it decides the title, the button action and which content is
    // drawn.
    val invite = issued.value

    TazaSheet(
        title = "Пригласить администратора",
        onDismiss = onDismiss,
        onPrimary = {
            if (invite != null) onDismiss() else {
                saving.value = true; error.value = null
                // The onSaved callback is empty: the sheet stays open, and when issued turns
                // non-null the next recomposition shows the code instead of the form.
                scope.launch { saveInviteForm(model, {}, name, canSeeFinance, canManageStaff, canExport, issued, error, saving) }
            }
        },
        primaryLabel = if (invite == null) "Создать приглашение" else "Готово",
        primaryEnabled = invite != null || name.value.isNotBlank(),
        primaryLoading = saving.value,
    ) {
        // The form is shown until issued is set; after that, the result.
        if (invite == null) {
            TazaCard {
                TazaFormField("Имя") {
                    TazaTextField(name.value, { name.value = it }, placeholder = "Как зовут администратора")
                }
                TazaToggleRow("Видит финансы", canSeeFinance.value, { canSeeFinance.value = it })
                TazaToggleRow("Управляет сотрудниками", canManageStaff.value, { canManageStaff.value = it })
                TazaToggleRow("Выгрузка данных", canExport.value, { canExport.value = it })
            }
        } else {
            TazaCard {
                // The code is shown in a monospaced style.
                TazaLabeledRow("Код", invite.code, mono = true)
                TazaLabeledRow("Действует до", BusinessDate.dateTime(invite.expiresAt))
                TazaDivider()
                Text(invite.url, style = MaterialTheme.typography.bodyMedium, color = Theme.colors.ink)
            }
            TazaNotice("Отправьте ссылку или код администратору — он задаст логин и пароль сам", icon = TazaIcons.info)
        }
        error.value?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
    }
}
