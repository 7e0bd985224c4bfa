package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaGroupLabel
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.PayDescribe
import kz.seltetia.android.core.network.StaffRole

// Loaded-state content of the pay screen: the roles section and the employees section,
// each in its own column.
@Composable
private fun ColumnScope.PayLoadedContent(
    isOwner: Boolean,
    scope: CoroutineScope,
    model: AppViewModel,
    busy: MutableState<Boolean>,
    payTarget: MutableState<PayTarget>,
    editRole: MutableState<StaffRole>,
    token: String,
    setupState: MutableState<Loadable<PaySetupState>>,
    loaded: PaySetupState,
) {
    // The date is computed once per composition, so every role and person scheme is resolved
    // against the same day.
    val today = BusinessDate.string(BusinessDate.today())
    val roles = loaded.setup.roles
    // Only active employees are listed and counted toward each role's personCount. Inactive ones
    // still exist in the setup but appear nowhere here.
    val activePeople = loaded.setup.employees.filter { it.isActive }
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
        for (role in roles) {
            val scheme = PayDescribe.current(role.schemes, today)
            val personCount = activePeople.count { it.roleId == role.id }
            RoleCard(
                role,
                scheme,
                loaded.templates,
                personCount,
                isOwner,
                isPayLocked(busy),
                {
                    setPayTarget(payTarget, PayTarget(true, role.id, role.name, scheme, PayDescribe.worker(role)))
                },
                { onRoleEdit(role, editRole) },
                { mutatePay(scope, busy, model, token, setupState) { model.toggleRole(role) } },
            )
        }
        if (isOwner) {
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
            // The personal scheme is resolved even when the role's scheme applies, because the
            // edit action receives it either way.
            val personal = PayDescribe.current(person.personalSchemes, today)
            val role = roles.firstOrNull { it.id == person.roleId }
            // The personal scheme counts only when the person's scheme source says so;
            // otherwise the role's current scheme applies.
            val scheme = if (person.schemeSource == "personal") {
                personal
            } else {
                // A person whose roleId matches no loaded role gets a null scheme, and the summary
                // falls back to "Оплата не задана".
                role?.let { PayDescribe.current(it.schemes, today) }
            }
            // An inactive role stays in the choices only when it is the person's current role, so
            // a person on a deactivated role still sees that role selected.
            val roleChoices = roles.filter { it.isActive || it.id == person.roleId }
            val summary = scheme?.let { PayDescribe.schemeSummary(it, loaded.templates) } ?: "Оплата не задана"
            PersonCard(
                person,
                roleChoices,
                summary,
                isOwner,
                isPayLocked(busy),
                { roleId: String ->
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
