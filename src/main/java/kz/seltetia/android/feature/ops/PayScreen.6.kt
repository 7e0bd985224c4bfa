package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaToggleRow
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.model.PayoutText
import kz.seltetia.android.core.network.PayrollPerson
import kz.seltetia.android.core.network.StaffRole

@Composable
private fun ColumnScope.payoutControlContent(
    person: PayrollPerson,
    onFieldChange: (key: String, value: Int?) -> Unit,
    readOnly: Boolean,
) {
    val options = PayoutText.paydayOptions
    val selectedDay = person.payday
    // The callback is remembered per person and onFieldChange, so the menu keeps one lambda
    // between recompositions. Picking the day that is already set sends nothing; any other pick,
    // including null, is reported under the "month" key.
    val onMenuFieldValueChange = remember(person, onFieldChange) {
        { day: Int? ->
            if (day != person.payday) onFieldChange("month", day)
        }
    }
    TazaMenuField(
        items = options,
        selected = selectedDay,
        onValueChange = onMenuFieldValueChange,
        enabled = !readOnly,
    )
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
    var name by remember { mutableStateOf(role.name) }
    var takesCars by remember { mutableStateOf(role.takesCars) }
    var saving by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Surrounding spaces don't count: " a " fails, "ab" passes.
    val nameValid = name.trim().length >= 2
    // An empty id marks a role that hasn't been created yet.
    val title = if (role.id.isEmpty()) "Добавить роль" else role.name
    val isSaving = saving

    fun save() {
        if (!nameValid) return
        // The flag goes up before the coroutine starts, so a second tap already sees the loading
        // state. Clearing it and setting the notice are left to submitRole through the two
        // setters.
        saving = true
        scope.launch {
            submitRole(role, model, onSaved, name, takesCars, { notice = it }, { saving = it })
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
                // An edit that would push the name past 40 is dropped whole, so a long paste keeps
                // the previous text.
                TazaTextField(
                    value = name,
                    // Role names are capped at 40 characters
                    onValueChange = { if (it.length <= 40) name = it },
                )
            }
            TazaDivider()
            TazaToggleRow(
                title = "Принимает машины",
                checked = takesCars,
                onCheckedChange = { takesCars = it },
                subtitle = "Попадает в выбор мойщика на приёме — ему засчитываются машины",
            )
        }
        notice?.let { TazaNotice(it, TazaIcons.Warning, tone = TazaTone.Danger) }
    }
}
