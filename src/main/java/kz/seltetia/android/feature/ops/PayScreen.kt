/*
 * Builds the staff pay screen. It lists roles with their current pay scheme and active employees
 * with their role, effective scheme and payout schedule, and it has bottom sheets for editing a
 * role and a pay scheme. PayScreen owns the shared state: the loaded setup, a busy flag, the open
 * scheme target and the role being edited. It passes these same MutableState objects down to
 * PayContent and PayLoadedContent, which turn taps into mutatePay calls or into setting a target.
 * mutatePay runs one change and then reloads the setup, while a sheet closes by clearing its state
 * and then starts a reload in the screen's scope. SchemeSheet keeps the form as text and converts
 * it to money and basis points only when it builds the PaySchemeBody on save.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaFilterChip
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaGroupLabel
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLocked
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaToggleRow
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.PayDescribe
import kz.seltetia.android.core.model.PayoutText
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.BonusRule
import kz.seltetia.android.core.network.PayScheme
import kz.seltetia.android.core.network.PaySchemeBody
import kz.seltetia.android.core.network.PayrollPerson
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.StaffRole
import kz.seltetia.android.core.network.TemplateAmount
import kz.seltetia.android.feature.finance.DayPickerRow

@Composable
fun PayScreen(model: AppViewModel, onBack: () -> Unit) {
    // Screen-level scope. Reloads after a sheet saves are launched here and not in the sheet's own
    // scope, because a sheet leaves composition as soon as its state is cleared, and a
    // rememberCoroutineScope scope is cancelled when that happens.
    val scope = rememberCoroutineScope()
    // Cache key shared by the initial value, every loader and model.cacheResponse, so the same
    // string must reach all of them.
    val key = "staff-pay"
    // Starts from whatever model.primed returns for the key, with Loadable.Idle passed as the
    // fallback, so a cached setup can be drawn before the first load completes.
    val setup = remember { mutableStateOf(model.primed<PaySetupState>(key, Loadable.Idle)) }
    // The pay target whose scheme sheet is open, or null when no sheet is open.
    val target = remember { mutableStateOf<PayTarget?>(null) }
    // Role whose form sheet is open, or null. A blank StaffRole with an empty id stands for a role
    // being added.
    val editRole = remember { mutableStateOf<StaffRole?>(null) }
    // Busy flag shared by every mutatePay call on this screen. While it is true, further changes
    // are ignored and the role toggle, role menu and payout controls are disabled.
    val fillPending = remember { mutableStateOf(false) }

    // Only an owner with write access may edit pay.
    val canEdit = model.isOwner && model.canWrite

    suspend fun load() = loadPaySetup(model, key, setup)

    // Keyed on Unit, so the load runs once when the screen enters composition and again only after
    // it leaves and returns.
    LaunchedEffect(Unit) { load() }

    // Hidden from users who do not see finance.
    TazaLocked(
        !model.seesFinance,
        "\u0414\u0435\u043d\u044c\u0433\u0438 \u043c\u043e\u0439\u043a\u0438 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442 \u0432\u043b\u0430\u0434\u0435\u043b\u0435\u0446. \u041f\u043e\u043f\u0440\u043e\u0441\u0438\u0442\u0435 \u0435\u0433\u043e \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0444\u0438\u043d\u0430\u043d\u0441\u0430\u043c \u0432 \u00ab\u0421\u043e\u0442\u0440\u0443\u0434\u043d\u0438\u043a\u0430\u0445\u00bb.",
    ) {
        PayContent(onBack, model, scope, canEdit, key, setup, fillPending, target, editRole)
    }

    // The role sheet is drawn over the content whenever a role is set. Dismissing or saving sets
    // the state back to null, which removes the sheet from composition.
    editRole.value?.let { role ->
        val dismiss: () -> Unit = remember { { editRole.value = null } }
        // Remembered against scope and model only. The other states it captures are remembered in
        // PayScreen, so they keep the same identity across recompositions.
        val activeRole: () -> Unit = remember(scope, model) {
            { saveRole(scope, editRole, model, key, setup) }
        }
        RoleFormSheet(model, role, dismiss, activeRole)
    }

    // Same pattern for the scheme sheet: it exists exactly while target holds a value.
    target.value?.let { open ->
        // Templates for the shift picker, read from the current setup state.
        val templates = setup.value.valueOrNull?.templates.orEmpty()
        val dismiss: () -> Unit = remember { { target.value = null } }
        val activeTarget: () -> Unit = remember(model, scope) {
            { saveScheme(model, scope, target, key, setup) }
        }
        SchemeSheet(model, open, templates, dismiss, activeTarget)
    }

}

@Composable
private fun PayContent(
    onBack: () -> Unit,
    model: AppViewModel,
    scope: CoroutineScope,
    canEdit: Boolean,
    key: String,
    setup: MutableState<Loadable<PaySetupState>>,
    busy: MutableState<Boolean>,
    target: MutableState<PayTarget?>,
    editRole: MutableState<StaffRole?>,
) {
    // Every mutation lives in the row content below.
    TazaScreen(
        title = "Оплата труда",
        onBack = onBack,
        onRefresh = { loadPaySetupRefresh(model, key, setup) },
    ) {
        // A separate list item placed before the loadable content, so the hint is visible during
        // loading and after a failure as well.
        item { payRolesHint() }
        item {
            // Only a Loaded state reaches PayLoadedContent. Retry launches another load in the
            // screen scope.
            LoadableContent(
                state = setup.value,
                onRetry = { scope.launch { loadPaySetupRetry(model, key, setup) } },
            ) { loaded ->
                PayLoadedContent(canEdit, scope, model, busy, target, editRole, key, setup, loaded)
            }
        }
    }
}

/** Loads the roles setup and the active shift templates together into [state], cached under [key]. */
internal suspend fun payScreenLoad(model: AppViewModel, key: String, setup: MutableState<Loadable<PaySetupState>>) {
    // Delegated so reads and writes go straight to the shared setup state that the screen
    // observes.
    var state by setup
    // Loading replaces the state only when no data is present. On a reload the old content stays
    // visible until the new payload arrives.
    if (state.valueOrNull == null) state = Loadable.Loading
    runCatching {
        // Both requests run in parallel inside coroutineScope. If either throws, the other is
        // cancelled and the error reaches runCatching.
        val payload = coroutineScope {
            val setupD = async { fetchPaySetup(model) }
            val templatesD = async { fetchShiftTemplates(model) }
            // Inactive shift templates are dropped here, so the cards and the scheme sheet only
            // ever see active ones.
            PaySetupState(setupD.await(), templatesD.await().items.filter { it.isActive })
        }
        // The payload is cached under the key before it is published to the screen state.
        model.cacheResponse(key, payload)
        state = Loadable.Loaded(payload)
    }.onFailure { error ->
        val message = model.handle(error) ?: return
        if (message.isEmpty()) return
        // A failure on the first load replaces the screen with the error state. When data is
        // already shown, it stays, and only a warning banner appears.
        if (state.valueOrNull == null) state = Loadable.Failed(message) else model.show(message, BannerTone.WARNING)
    }
}

/** Runs one pay change, then reloads the setup; a failure is reported. */
private fun mutatePay(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    model: AppViewModel,
    key: String,
    state: MutableState<Loadable<PaySetupState>>,
    action: suspend () -> Unit,
) {
    var busy by busyState
    // A tap while a change is still running returns here, so two pay changes never overlap.
    if (busy) return
    // Set synchronously before launch, so the guard already holds for a second tap in the same
    // frame.
    busy = true
    scope.launch {
        try {
            // The reload runs only after the action returns normally. If the action throws,
            // nothing is reloaded and the error goes to model.report.
            action(); loadPaySetupAgain(model, key, state)
        } catch (error: Throwable) {
            model.report(error)
        } finally {
            // Cleared in finally, so the controls unlock after both success and failure.
            busy = false
        }
    }
}

/** A saved role closes its sheet and reloads the setup. */
private fun saveRole(scope: CoroutineScope, editRole: MutableState<StaffRole?>, model: AppViewModel, key: String, setup: MutableState<Loadable<PaySetupState>>) {
    // Clearing the state first removes the sheet at once. The reload then runs in the screen scope
    // passed in, which outlives the sheet.
    editRole.value = null
    scope.launch { loadPaySetupAgain(model, key, setup) }
}

/** A saved scheme closes its sheet and reloads the setup. */
private fun saveScheme(model: AppViewModel, scope: CoroutineScope, target: MutableState<PayTarget?>, key: String, setup: MutableState<Loadable<PaySetupState>>) {
    // Same order as saveRole: close the scheme sheet, then reload in the screen scope.
    target.value = null
    scope.launch { loadPaySetupAgain(model, key, setup) }
}

// Loaded-state content of the pay screen: the roles section and the employees section,
// each in its own column.
@Composable
private fun ColumnScope.PayLoadedContent(
    isOwner: Boolean,
    scope: CoroutineScope,
    model: AppViewModel,
    busy: MutableState<Boolean>,
    payTarget: MutableState<PayTarget?>,
    editRole: MutableState<StaffRole?>,
    token: String,
    setupState: MutableState<Loadable<PaySetupState>>,
    loaded: PaySetupState,
) {
    // Today's business date as a string. PayDescribe.current uses it to pick the scheme valid
    // today from each list of schemes.
    val today = BusinessDate.string(model.businessToday)
    val roles = loaded.setup.roles
    // Inactive employees are left out of both the employee cards and the per-role counts.
    val activePeople = loaded.setup.employees.filter { it.isActive }
    // isOwner here receives canEdit from PayContent. It is therefore false for an owner without
    // write access, and the notice shows in that case too.
    if (!isOwner) {
        TazaNotice("Оплату меняет владелец", TazaIcons.lock, tone = TazaTone.Warning)
    }
    Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
        TazaGroupLabel("Роли")
        Text(
            "Схема роли действует для всех её сотрудников. Личная схема сотрудника перекрывает роль, если введена позже",
            color = Theme.colors.inkFaint,
            style = MaterialTheme.typography.bodySmall,
        )
        // Every role is listed, active or not; RoleCard fades the inactive ones.
        for (role in roles) {
            val scheme = PayDescribe.current(role.schemes, today)
            // Example: a role with three employees, one of them inactive, shows a count of 2.
            val personCount = activePeople.count { it.roleId == role.id }
            RoleCard(
                role,
                scheme,
                loaded.templates,
                personCount,
                isOwner,
                isPayLocked(busy),
                {
                    // true marks a role target, so SchemeSheet fills roleId. The role's current
                    // scheme prefills the form, and PayDescribe.worker(role) decides which percent
                    // field appears.
                    setPayTarget(payTarget, PayTarget(true, role.id, role.name, scheme, PayDescribe.worker(role)))
                },
                { onRoleEdit(role, editRole) },
                { mutatePay(scope, busy, model, token, setupState) { model.toggleRole(role) } },
            )
        }
        if (isOwner) {
            // The blank role has an empty id, which RoleFormSheet uses to choose the add title.
            TazaAddButton("Добавить роль", { setEditRole(editRole, StaffRole("", "")) })
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
        TazaGroupLabel("Сотрудники")
        Text(
            "Роль определяет оплату. Администраторы попадают сюда сами, когда принимают приглашение",
            color = Theme.colors.inkFaint,
            style = MaterialTheme.typography.bodySmall,
        )
        if (isOwner) {
            Text(
                "После смены — заработанное за смену выдают сразу, и сводка дня показывает это расходом. Раз в месяц — зарплата в конце месяца, в сводку дня оклад не попадает",
                color = Theme.colors.inkFaint,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "В этот день сводка напомнит, кому и сколько отдать. Если в месяце нет такого числа — в последний день",
                color = Theme.colors.inkFaint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        for (person in activePeople) {
            // Looked up even when the role scheme applies, because the personal editor is
            // prefilled from it.
            val personal = PayDescribe.current(person.personalSchemes, today)
            val role = roles.firstOrNull { it.id == person.roleId }
            // The personal scheme counts only when the person's scheme source says so;
            // otherwise the role's current scheme applies.
            val scheme = if (person.schemeSource == "personal") {
                personal
            } else {
                // Null when the person has no role or the role has no scheme valid today; the
                // summary then falls back to the not-set text.
                role?.let { PayDescribe.current(it.schemes, today) }
            }
            // Inactive roles are hidden from the menu, except the person's current one, so the
            // menu can still show what is selected.
            val roleChoices = roles.filter { it.isActive || it.id == person.roleId }
            val summary = scheme?.let { PayDescribe.schemeSummary(it, loaded.templates) } ?: "Оплата не задана"
            PersonCard(
                person,
                roleChoices,
                summary,
                isOwner,
                isPayLocked(busy),
                { roleId: String? ->
                    mutatePay(scope, busy, model, token, setupState) { model.setPersonRole(person, roleId) }
                },
                { onPersonEdit(person, personal, role, payTarget) },
                { schedule: String, payday: Int? ->
                    mutatePay(scope, busy, model, token, setupState) { model.setPaySchedule(person, schedule, payday) }
                },
            )
        }
    }
}

/**
 * Reads busy during composition, so the cards recompose and re-enable as soon as mutatePay clears
 * the flag.
 */
private fun isPayLocked(busy: MutableState<Boolean>): Boolean = busy.value

/**
 * Both helpers write the same state: onRoleEdit opens an existing role, and setEditRole opens the
 * blank new role.
 */
private fun onRoleEdit(role: StaffRole, editRole: MutableState<StaffRole?>) = setStaffRole(editRole, role)

private fun setEditRole(editRole: MutableState<StaffRole?>, role: StaffRole) = setStaffRole(editRole, role)

/** Opens the personal scheme sheet; the worker kind follows the person's role. */
private fun onPersonEdit(person: PayrollPerson, personal: PayScheme?, role: StaffRole?, payTarget: MutableState<PayTarget?>) =
    setPayTarget(payTarget, PayTarget(false, person.id, person.name, personal, PayDescribe.worker(person, role)))

/**
 * These extensions only forward to the update functions, with the view model as the first
 * argument; mutatePay runs them as its action.
 */
private suspend fun AppViewModel.toggleRole(role: StaffRole) = updateStaffRole(this, role)

private suspend fun AppViewModel.setPersonRole(person: PayrollPerson, roleId: String?) = updateEmployeeRole(this, person, roleId)

private suspend fun AppViewModel.setPaySchedule(person: PayrollPerson, schedule: String, payday: Int?) =
    updatePayoutSchedule(this, person, schedule, payday)

@Composable
private fun RoleCard(
    role: StaffRole,
    scheme: PayScheme?,
    templates: List<ShiftTemplate>,
    count: Int,
    canEdit: Boolean,
    busy: Boolean,
    onScheme: () -> Unit,
    onRename: () -> Unit,
    onToggle: () -> Unit
) {
    // Inactive roles are shown faded
    TazaCard(
        if (role.isActive) Modifier else Modifier.alpha(0.6f),
        spacing = TazaSpacing.snug
    ) {
        // FlowRow wraps the name, the pill and the count onto further lines when the card is
        // narrow.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
            verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)
        ) {
            Text(role.name, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold), color = Theme.colors.ink, modifier = Modifier.align(Alignment.CenterVertically))
            if (role.takesCars) StatusPill("Принимает машины")
            Text("· $count", style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint, modifier = Modifier.align(Alignment.CenterVertically))
        }
        // The summary part is always present. The start-date part exists only when a scheme
        // exists, and the parts are joined with a middle dot.
        Text(
            listOfNotNull(scheme?.let { PayDescribe.schemeSummary(it, templates) } ?: "Оплата не задана", scheme?.let { "с ${BusinessDate.shortDay(it.validFrom)}" }).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = Theme.colors.inkSoft
        )
        // Without edit rights the card is read-only, showing no buttons.
        if (canEdit) {
            Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug), verticalAlignment = Alignment.CenterVertically) {
                // The label depends on whether the role already has a scheme valid today.
                TazaPrimaryButton(
                    if (scheme != null) "Изменить оплату" else "Задать оплату",
                    onClick = onScheme,
                    fullWidth = false,
                    compact = true
                )
                TazaSecondaryButton("Изменить", onClick = onRename)
            }
            // Only this button is disabled while busy. The scheme and rename buttons open sheets,
            // which do not go through mutatePay.
            TazaGhostButton(if (role.isActive) "Скрыть роль" else "Вернуть роль", onClick = onToggle, enabled = !busy)
        }
    }
}

@Composable
private fun PersonCard(
    person: PayrollPerson,
    roles: List<StaffRole>,
    summary: String,
    canEdit: Boolean,
    busy: Boolean,
    onRole: (String?) -> Unit,
    onPersonal: () -> Unit,
    onPayout: (String, Int?) -> Unit
) {
    TazaCard(spacing = TazaSpacing.snug) {
        // The same values are passed to personCardContent in a different parameter order, so check
        // the order when adding parameters.
        personCardContent(person, summary, canEdit, onPersonal, busy, onPayout, roles, onRole)
    }
}

@Composable
private fun ColumnScope.personCardContent(
    person: PayrollPerson,
    roleDetail: String,
    canEdit: Boolean,
    onOpenEditor: () -> Unit,
    busy: Boolean,
    onSavePayout: (String, Int?) -> Unit,
    roles: List<StaffRole>,
    onSaveRole: (String?) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = person.name,
            color = Theme.colors.ink,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )

        if (person.isAdmin) {
            StatusPill(text = "администратор")
        }
    }

    // The prefix follows schemeSource in the same way PayLoadedContent chooses the scheme, so the
    // label matches the summary after it.
    Text(
        text = "${if (person.schemeSource == "personal") "личная оплата" else "по роли"}: $roleDetail",
        color = Theme.colors.inkSoft,
        style = MaterialTheme.typography.bodySmall
    )

    if (canEdit) {
        TazaFormField(label = "Роль") {
            // The first entry has a null key, meaning no role; picking it passes null to
            // onSaveRole.
            TazaMenuField(
                listOf<Pair<String?, String>>(null to "Без роли") + roles.map { role ->
                    role.id to role.name
                },
                person.roleId,
                remember(person, onSaveRole) {
                    { value: String? ->
                        // Re-selecting the current role does not trigger a save.
                        if (value != person.roleId) {
                            onSaveRole(value)
                        }
                    }
                },
                enabled = !busy
            )
        }

        // Opens the personal scheme sheet through onPersonEdit. It is not disabled while busy,
        // because opening a sheet changes no data.
        TazaSecondaryButton(
            title = "Личная оплата",
            onClick = onOpenEditor
        )
    }

    // Shown to everyone; PayoutControl renders read-only text itself when canEdit is false.
    PayoutControl(
        person = person,
        canEdit = canEdit,
        busy = busy,
        onSave = onSavePayout
    )
}

@Composable
private fun PayoutControl(
    person: PayrollPerson,
    canEdit: Boolean,
    busy: Boolean,
    onSave: (String, Int?) -> Unit
) {
    // Read-only path: one summary line from PayoutText, then a return before the chips.
    if (!canEdit) {
        Text(
            text = PayoutText.summary(person.payoutSchedule, person.payday),
            color = Theme.colors.inkFaint,
            style = MaterialTheme.typography.bodySmall
        )
        return
    }

    // Any value other than "shift" counts as monthly, so the monthly chip is selected for it.
    val isShift = person.payoutSchedule == "shift"
    val isMonthly = !isShift

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)
    ) {
        Text(
            text = "Когда платим:",
            modifier = Modifier.align(Alignment.CenterVertically),
            color = Theme.colors.inkFaint,
            style = MaterialTheme.typography.bodySmall
        )
        // Each chip only saves when it switches away from the current schedule.
        TazaFilterChip(
            label = "Раз в месяц",
            selected = isMonthly,
            onClick = remember(busy, isMonthly, onSave, person) {
                {
                    if (!busy && !isMonthly) {
                        // Switching to monthly keeps the person's existing payday instead of
                        // clearing it.
                        onSave("month", person.payday)
                    }
                }
            }
        )
        TazaFilterChip(
            label = "После смены",
            selected = !isMonthly,
            onClick = remember(busy, isMonthly, onSave) {
                {
                    if (!busy && isMonthly) {
                        // Switching to per-shift pay sends a null payday.
                        onSave("shift", null)
                    }
                }
            }
        )
    }

    // The payday picker appears only for monthly schedules; an unset payday shows as «Не задан».
    if (!isShift) {
        TazaFormField(label = "День выплаты оклада") {
            TazaMenuField(
                PayoutText.paydayOptions,
                person.payday,
                { day: Int? ->
                    if (!busy && person.payday != day) {
                        onSave("month", day)
                    }
                },
                enabled = !busy
            )
        }
    }
}

// ─── РОЛИ: форма роли ──────────────────────────────────────────────────────

@Composable
private fun RoleFormSheet(
    model: AppViewModel,
    role: StaffRole,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Form states are seeded from the role once, and edits stay local until save. The State
    // objects themselves are kept so saveStaffRole can read and write them.
    val nameState = remember { mutableStateOf(role.name) }
    var name by nameState
    val takesCarsState = remember { mutableStateOf(role.takesCars) }
    var takesCars by takesCarsState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val noticeState = remember { mutableStateOf<String?>(null) }
    val notice by noticeState
    // Both primaryEnabled and save() rely on this check. Example: " a " trims to one character and
    // fails, while two letters pass.
    val nameValid = name.trim().length >= 2
    // An empty id gives the add title; otherwise the title is the role's stored name, which does
    // not follow edits to the field.
    val title = if (role.id.isEmpty()) "Добавить роль" else role.name
    val isSaving = saving

    fun save() {
        // Returns without starting anything when the name is too short, even if save is triggered
        // some other way.
        if (!nameValid) return
        // The flag goes up before the coroutine starts, so a second tap already sees the loading
        // state. Clearing it and setting the notice are left to saveStaffRole through the two
        // states.
        saving = true
        scope.launch {
            saveStaffRole(role, model, onSaved, nameState, takesCarsState, noticeState, savingState)
        }
    }

    TazaSheet(
        title = title,
        onDismiss = onDismiss,
        primaryLabel = "Сохранить роль",
        primaryEnabled = nameValid,
        primaryLoading = isSaving,
        onPrimary = ::save,
    ) {
        TazaCard {
            TazaFormField("Название роли") {
                TazaTextField(
                    value = name,
                    // Role names are capped at 40 characters
                    onValueChange = { if (it.length <= 40) name = it },
                )
            }
            TazaDivider()
            TazaToggleRow(
                label = "Принимает машины",
                checked = takesCars,
                onCheckedChange = { takesCars = it },
                subtitle = "Попадает в выбор мойщика на приёме — ему засчитываются машины",
            )
        }
        // The notice is written by saveStaffRole through noticeState and stays hidden while it is
        // null.
        notice?.let { TazaNotice(it, TazaIcons.warning, tone = TazaTone.Danger) }
    }
}

@Composable
private fun SchemeSheet(
    model: AppViewModel,
    target: PayTarget,
    templates: List<ShiftTemplate>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Current scheme of the target, or null. With null, every amount starts empty and the percents
    // start from bpToPercent(0).
    val cur = target.current
    // The effective date starts at today's business date and can be moved with the day picker.
    val effectiveDate = remember { mutableStateOf(model.businessToday) }
    // A zero amount shows as an empty field so the placeholder appears. Example: salary 0 gives
    // "", and 120000 gives "120000".
    val salaryText = remember { mutableStateOf(cur?.salary?.takeIf { it != 0L }?.toString().orEmpty()) }
    val shiftPayText = remember { mutableStateOf(cur?.shiftPay?.takeIf { it != 0L }?.toString().orEmpty()) }
    // One entry per template id passed in, prefilled with that template's amount from the current
    // scheme, or empty.
    val perTemplateTexts = remember {
        mutableStateMapOf<String, String>().apply {
            templates.forEach { put(it.id, cur?.shiftPayByTemplate?.get(it.id)?.toString().orEmpty()) }
        }
    }
    // Percent fields hold text converted from basis points; onSave converts them back with
    // PayDescribe.percentToBp.
    val percentText = remember { mutableStateOf(PayDescribe.bpToPercent(cur?.percentBp ?: 0)) }
    val shiftPercentText = remember { mutableStateOf(PayDescribe.bpToPercent(cur?.shiftPercentBp ?: 0)) }
    val bonuses = remember {
        mutableStateListOf<BonusDraft>().apply {
            // Bonus drafts keep every number as text. Percent rewards are converted from basis
            // points, and other rewards use the raw value.
            cur?.bonuses?.forEach { b ->
                add(
                    BonusDraft(
                        metric = b.metric,
                        threshold = b.threshold.toString(),
                        reward = b.reward,
                        value = if (b.reward == "percent") {
                            PayDescribe.bpToPercent(b.value.toInt())
                        } else {
                            b.value.toString()
                        },
                        perShift = b.isPerShift,
                    ),
                )
            }
        }
    }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Decides both which percent field the body shows and which percent field onSave fills.
    val isWasher = target.worker == PayDescribe.Worker.WASHER
    val title = if (target.isRole) "Оплата: ${target.name}" else "Личная оплата: ${target.name}"
    // Builds the request from the current text fields. Exactly one of roleId and employeeId is
    // set, chosen by target.isRole. Money text that does not parse is sent as 0 without warning.
    // Washers send only percentBp and other workers send only shiftPercentBp; the other one is
    // always 0.
    val onSave: () -> Unit = {
        val body = PaySchemeBody(
            roleId = if (target.isRole) target.id else null,
            employeeId = if (target.isRole) null else target.id,
            validFrom = BusinessDate.string(effectiveDate.value),
            salary = parseMoneyOrZero(salaryText.value),
            shiftPay = parseMoneyOrZero(shiftPayText.value),
            shiftPayByTemplate = templates.filter { perTemplateTexts[it.id].orEmpty().isNotEmpty() }.map { tpl ->
                TemplateAmount(tpl.id, parseMoneyOrZero(perTemplateTexts[tpl.id].orEmpty()))
            },
            percentBp = if (isWasher) PayDescribe.percentToBp(percentText.value) else 0,
            shiftPercentBp = if (isWasher) 0 else PayDescribe.percentToBp(shiftPercentText.value),
            bonuses = bonuses.map { d ->
                BonusRule(
                    metric = d.metric,
                    threshold = parseMoneyOrZero(d.threshold),
                    reward = d.reward,
                    value = if (d.reward == "percent") {
                        // A percent reward goes back to basis points as a Long to fit
                        // BonusRule.value.
                        PayDescribe.percentToBp(d.value).toLong()
                    } else {
                        parseMoneyOrZero(d.value)
                    },
                    base = BonusRule.BASE_TOTAL,
                    scope = if (d.perShift) "shift" else "day",
                )
            },
        )
        saving.value = true
        error.value = null
        // saveScheme clears saving on both success and failure, so the sheet never stays in the
        // loading state; onSaved runs only after the scheme is stored.
        scope.launch { saveScheme(model, body, onSaved, error, saving) }
    }

    TazaSheet(
        title = title,
        onDismiss = onDismiss,
        onPrimary = onSave,
        primaryLabel = "Сохранить оплату",
        primaryLoading = saving.value,
    ) {
        // The State objects are passed directly, so the body edits them in place and onSave reads
        // the same objects.
        SchemeSheetBody(isWasher, templates, effectiveDate, salaryText, shiftPayText, perTemplateTexts, percentText, shiftPercentText, bonuses)
        // Set by saveScheme when saving fails; shown under the form.
        error.value?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
    }
}

/** Содержимое листа схемы оплаты: дата начала, оклады, проценты и премии по условию. */
@Composable
private fun ColumnScope.SchemeSheetBody(
    isWasher: Boolean,
    /** Шаблоны смен точки — поля «оклад за смену» дополняются разбивкой по каждой смене. */
    shiftTemplates: List<ShiftTemplate>,
    effectiveFrom: MutableState<LocalDate>,
    monthlyOverhead: MutableState<String>,
    shiftOverhead: MutableState<String>,
    shiftAmounts: SnapshotStateMap<String, String>,
    machinePercent: MutableState<String>,
    cashPercent: MutableState<String>,
    drafts: SnapshotStateList<BonusDraft>,
) {
    // Short alias for the theme colours used by the hint texts below.
    val c = Theme.colors

    TazaCard {
        // The picked date is written straight back and becomes validFrom on save.
        DayPickerRow("Действует с", effectiveFrom.value, onChange = { effectiveFrom.value = it })
        Text(
            "Прошлые дни считаются по прежней схеме. Закрытые месяцы не меняются",
            color = c.inkFaint,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    TazaCard {
        AmountField("Оклад за месяц, ₸", monthlyOverhead.value, { monthlyOverhead.value = it })
        // The hint appears only when per-shift fields follow, that is, with more than one
        // template.
        AmountField(
            "Оклад за смену, ₸",
            shiftOverhead.value,
            { shiftOverhead.value = it },
            hint = if (shiftTemplates.size > 1) "Для каждой смены можно задать свою сумму — например, ночь дороже" else null,
        )
        // Несколько смен на точке: позволяем задать оклад за КАЖДУЮ отдельно.
        // Пустое поле = общий оклад выше.
        if (shiftTemplates.size > 1) shiftTemplates.forEach { t ->
            AmountField(
                "${t.name}, ₸ за смену",
                shiftAmounts[t.id].orEmpty(),
                { shiftAmounts[t.id] = it },
                placeholder = shiftOverhead.value.ifEmpty { "0" },
            )
        }
        // Only one percent field is shown, matching the one onSave sends; the other is sent as 0.
        if (isWasher) {
            PercentField(
                "Процент от своих машин",
                machinePercent.value,
                { machinePercent.value = it },
                hint = "Для мойщиков: процент от суммы машин, которые он помыл",
            )
        } else {
            PercentField(
                "Процент от кассы смены",
                cashPercent.value,
                { cashPercent.value = it },
                hint = "Для администраторов: процент от выручки смены, в которой он работал",
            )
        }
    }

    TazaGroupLabel("Премии по условию")
    Text(
        "Набрали порог — процент со всей кассы. «За сутки» — дневная и ночная смены одного числа складываются (администратор). «За смену» — каждая смена проверяется отдельно (кассир)",
        color = c.inkFaint,
        style = MaterialTheme.typography.bodySmall,
    )
    // The callbacks capture the index from composition. The indices check keeps a write or removal
    // inside the list if its size changed before the callback runs.
    drafts.forEachIndexed { index, draft ->
        BonusCard(draft = draft, onChange = { if (index in drafts.indices) drafts[index] = it }, onRemove = { if (index in drafts.indices) drafts.removeAt(index) })
    }
    TazaAddButton(
        label = "Добавить премию",
        onClick = { drafts.add(BonusDraft()) },
    )
}

// Editor card for one bonus rule: condition (metric, threshold, period) and reward (amount or percent).
@Composable
private fun BonusCard(draft: BonusDraft, onChange: (BonusDraft) -> Unit, onRemove: () -> Unit) {
    // Any metric other than revenue selects the cars chip.
    val isShiftRevenue = draft.metric == BonusRule.METRIC_REVENUE
    // Any reward other than percent is treated as a fixed amount.
    val isPercent = draft.reward == BonusRule.REWARD_PERCENT
    TazaCard(padding = TazaSpacing.snug) {
        TazaGroupLabel("Когда")
        Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
            TazaFilterChip(label = "Касса", selected = isShiftRevenue, onClick = { selectRevenueKind(onChange, draft) })
            TazaFilterChip(label = "Машины", selected = !isShiftRevenue, onClick = { selectCarsKind(onChange, draft) })
        }
        // Both threshold kinds use an amount field and are parsed with parseMoneyOrZero on save.
        AmountField(if (isShiftRevenue) "Касса от, ₸" else "Машин от", draft.threshold, { setBonusThreshold(onChange, draft, it) })
        Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
            TazaFilterChip(label = "За сутки", selected = !draft.perShift, onClick = { resetBonusFlag(onChange, draft) })
            TazaFilterChip(label = "За смену", selected = draft.perShift, onClick = { setBonusFlag(onChange, draft) })
        }
        TazaGroupLabel("Сколько")
        Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
            TazaFilterChip(label = "Сумма", selected = !isPercent, onClick = { selectFixedMode(onChange, draft) })
            TazaFilterChip(label = "Процент", selected = isPercent, onClick = { selectPercentMode(onChange, draft) })
        }
        // Switching the reward kind keeps the typed text, so a number typed as an amount is then
        // read as a percent.
        if (isPercent) PercentField("Процент", draft.value, { setBonusPercent(onChange, draft, it) })
        else AmountField("Сумма, ₸", draft.value, { setBonusAmount(onChange, draft, it) })
        // Calls onRemove, which removes the draft at its captured index in SchemeSheetBody.
        TazaGhostButton("Убрать", onRemove, tone = TazaTone.Danger)
    }
}

// Each updater changes a single field of the draft and keeps the others.

private fun selectRevenueKind(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    // The updater hands onChange a new copy, and SchemeSheetBody puts it into the list slot, so
    // the snapshot list registers the change and recomposes the card.
    function(draft.copy(metric = BonusRule.METRIC_REVENUE))
}

private fun selectCarsKind(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    function(draft.copy(metric = BonusRule.METRIC_CARS))
}

private fun setBonusThreshold(function: (BonusDraft) -> Unit, draft: BonusDraft, it: String) {
    function(draft.copy(threshold = it))
}

private fun resetBonusFlag(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    function(draft.copy(perShift = false))
}

private fun setBonusFlag(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    function(draft.copy(perShift = true))
}

private fun selectFixedMode(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    function(draft.copy(reward = BonusRule.REWARD_FIXED))
}

private fun selectPercentMode(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    function(draft.copy(reward = BonusRule.REWARD_PERCENT))
}

/**
 * setBonusPercent and setBonusAmount write the same value field; its meaning comes from reward.
 */
private fun setBonusPercent(function: (BonusDraft) -> Unit, draft: BonusDraft, it: String) {
    function(draft.copy(value = it))
}

private fun setBonusAmount(function: (BonusDraft) -> Unit, draft: BonusDraft, it: String) {
    function(draft.copy(value = it))
}

@Composable
private fun AmountField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    hint: String? = null,
    placeholder: String = "0",
) {
    // Number keyboard for whole amounts; the text is parsed only when the scheme is saved.
    TazaFormField(label = label, hint = hint) {
        TazaTextField(
            value = value,
            onValueChange = onChange,
            placeholder = placeholder,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = MaterialTheme.typography.bodyLarge.money(),
        )
    }
}

@Composable
private fun PercentField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    hint: String? = null,
) {
    TazaFormField(label = label, hint = hint) {
        // Decimal keyboard so fractional percents can be typed.
        TazaTextField(
            value = value,
            onValueChange = onChange,
            placeholder = "0",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = MaterialTheme.typography.bodyLarge.money(),
        )
    }
}

/**
 * Each setter below writes one state. Readers of value recompose after the write.
 */
private fun setPaySetupState(state: MutableState<Loadable<PaySetupState>>, loadable: Loadable<PaySetupState>) {
    state.value = loadable
}

/**
 * A non-null target makes PayScreen draw SchemeSheet on the next composition.
 */
private fun setPayTarget(state: MutableState<PayTarget?>, target: PayTarget) {
    state.value = target
}

/**
 * Setting a role makes PayScreen draw RoleFormSheet for it.
 */
private fun setStaffRole(state: MutableState<StaffRole?>, role: StaffRole) {
    state.value = role
}

private fun setRoleFormName(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Public, with the same body as the private setRoleFormName.
 */
fun setRoleFormNameAlt(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes the scheme's effective date into its state.
 */
private fun setSchemeDate(state: MutableState<LocalDate>, date: LocalDate) {
    state.value = date
}

private fun setSchemeValueA(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSchemeValueB(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSchemeValueC(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSchemeValueD(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Public, with the same body as the private setSchemeValue setters above.
 */
fun setSchemeValueE(state: MutableState<String>, s: String) {
    state.value = s
}

/** Парсер суммы из строки ₸. Возвращает 0 при неразборчивом вводе. */
private fun parseMoneyOrZero(s: String): Long = parseMoney(s) ?: 0L
