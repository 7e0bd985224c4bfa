package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.TazaFilterChip
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.model.PayoutText
import kz.seltetia.android.core.network.PayrollPerson
import kz.seltetia.android.core.network.StaffRole

@Composable
private fun PersonCard(
    person: PayrollPerson,
    roleDetail: String,
    canEdit: Boolean,
    onOpenEditor: () -> Unit,
    busy: Boolean,
    onSavePayout: (String, Int?) -> Unit,
    roles: List<StaffRole>,
    onSaveRole: (String?) -> Unit
) {
    TazaCard {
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

        // Any schemeSource other than "personal" is labelled as coming from the role.
        Text(
            text = "${if (person.schemeSource == "personal") "личная оплата" else "по роли"}: $roleDetail",
            color = Theme.colors.inkSoft,
            style = MaterialTheme.typography.bodySmall
        )

        if (canEdit) {
            TazaFormField(label = "Роль") {
                // The null entry comes first and maps to "Без роли"; choosing it passes null to
                // onSaveRole. The callback is remembered per person so it compares against the
                // current roleId.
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

            TazaSecondaryButton(
                text = "Личная оплата",
                onClick = onOpenEditor
            )
        }

        PayoutControl(
            person = person,
            canEdit = canEdit,
            busy = busy,
            onSave = onSavePayout
        )
    }
}

@Composable
private fun PayoutControl(
    person: PayrollPerson,
    canEdit: Boolean,
    busy: Boolean,
    onSave: (String, Int?) -> Unit
) {
    // Read-only viewers get only the summary text; the early return skips every editing control
    // below.
    if (!canEdit) {
        Text(
            text = PayoutText.summary(person.payoutSchedule, person.payday),
            color = Theme.colors.inkFaint,
            style = MaterialTheme.typography.bodySmall
        )
        return
    }

    val isShift = person.payoutSchedule == "shift"
    // Any schedule other than "shift", including null or an unknown value, is treated as monthly,
    // so the monthly chip shows as selected and clicking it saves nothing.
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
            text = "Раз в месяц",
            selected = isMonthly,
            onClick = remember(busy, isMonthly, onSave, person) {
                {
                    if (!busy && !isMonthly) {
                        // Switching to monthly keeps the stored payday, which may be null until a
                        // day is picked below.
                        onSave("month", person.payday)
                    }
                }
            }
        )
        TazaFilterChip(
            text = "После смены",
            selected = !isMonthly,
            onClick = remember(busy, isMonthly, onSave) {
                {
                    if (!busy && isMonthly) {
                        // Shift payouts carry no payday, so null is sent to clear it.
                        onSave("shift", null)
                    }
                }
            }
        )
    }

    // The payday picker appears only for monthly schedules.
    if (!isShift) {
        TazaFormField(label = "День выплаты оклада") {
            TazaMenuField(
                (1..31).map { day -> day to "$day" },
                person.payday ?: 1,
                { day: Int ->
                    if (!busy && person.payday != day) {
                        onSave("month", day)
                    }
                },
                enabled = !busy
            )
        }
    }
}
