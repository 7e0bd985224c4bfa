package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.PayDescribe
import kz.seltetia.android.core.network.PayScheme
import kz.seltetia.android.core.network.PayrollPerson
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.StaffRole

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
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
            verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)
        ) {
            // Centred vertically so the name lines up with the pill and the count when they share
            // a row.
            Text(role.name, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold), color = Theme.colors.ink, modifier = Modifier.align(Alignment.CenterVertically))
            if (role.takesCars) StatusPill("Принимает машины")
            Text("· $count", style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint, modifier = Modifier.align(Alignment.CenterVertically))
        }
        // With no scheme this shows only "Оплата не задана", because listOfNotNull drops the null
        // start-date part. With a scheme it shows the summary and the start day joined by " · ".
        Text(
            listOfNotNull(scheme?.let { PayDescribe.schemeSummary(it, templates) } ?: "Оплата не задана", scheme?.let { "с ${BusinessDate.shortDay(it.validFrom)}" }).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = Theme.colors.inkSoft
        )
        // Users who cannot edit see no buttons at all.
        if (canEdit) {
            Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug), verticalAlignment = Alignment.CenterVertically) {
                // Both labels call onScheme. The label only tells whether a scheme already exists.
                TazaPrimaryButton(
                    if (scheme != null) "Изменить оплату" else "Задать оплату",
                    onClick = onScheme,
                    fullWidth = false,
                    compact = true
                )
                TazaSecondaryButton("Изменить", onClick = onRename)
            }
            // Only this toggle is disabled while busy. The scheme and rename buttons stay
            // clickable.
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
    onRole: (String) -> Unit,
    onPersonal: () -> Unit,
    onPayout: (String, Int) -> Unit
) {
    TazaCard(spacing = TazaSpacing.snug) {
        // The card's own scope is passed as the last argument, so the extracted content can use
        // it.
        personCardContent(person, summary, canEdit, onPersonal, busy, onPayout, roles, onRole, this)
    }
}
