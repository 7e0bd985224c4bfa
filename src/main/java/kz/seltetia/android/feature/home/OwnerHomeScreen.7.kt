package kz.seltetia.android.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import java.time.Instant
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.network.DayShift

/**
 * Renders one row per shift with dividers between them; now must be non-null whenever the list
 * holds an upcoming shift.
 */
@Composable
private fun ColumnScope.dayShiftsCardContent(list: List<DayShift>, onShiftClick: (String) -> Unit, now: Instant?) {
    TazaSectionHeader("Смены дня", icon = TazaIcons.schedule)
    list.forEachIndexed { index, shift ->
        if (index > 0) TazaDivider()
        // Only past or current shifts with an id open details; other rows are dimmed to 0.7 alpha
        // and ignore taps.
        val canOpen = shift.id != null && !shift.isUpcoming
        val rowModifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .then(
                if (canOpen) Modifier.clickable { onShiftClick(shift.id!!) }
                else Modifier.alpha(0.7f),
            )
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes all remaining width, so the status column and chevron stay pinned to the right
            // edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        shift.templateName ?: "Смена",
                        style = MaterialTheme.typography.titleSmall,
                        color = Theme.colors.ink,
                    )
                    Text(
                        OwnerSummary.shiftHours(shift),
                        style = MaterialTheme.typography.bodySmall.money(),
                        color = Theme.colors.inkFaint,
                    )
                }
                OwnerSummary.shiftFacts(shift)?.let { facts ->
                    Text(
                        facts,
                        style = MaterialTheme.typography.bodySmall,
                        color = Theme.colors.inkSoft,
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair),
                horizontalAlignment = Alignment.End,
            ) {
                if (shift.isUpcoming) {
                    Text(
                        OwnerSummary.upcomingLabel(shift, now!!),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Theme.colors.inkFaint,
                    )
                } else {
                    shift.revenue?.let { revenue ->
                        Text(
                            MoneyText.format(revenue),
                            style = MaterialTheme.typography.bodyMedium.money(),
                            color = Theme.colors.ink,
                        )
                    }
                    // A missing diff counts as zero, so the row falls through to "закрыта".
                    val diff = shift.diff ?: 0L
                    // Order sets priority: an open shift shows only "идёт" even if unreconciled,
                    // and a cash difference shows only once the shift is reconciled.
                    when {
                        shift.isOpen -> StatusPill("идёт", TazaTone.Accent)
                        !shift.reconciled -> StatusPill("Касса не сверена", TazaTone.Warning)
                        diff != 0L -> Text(
                            "касса ${OwnerSummary.signedMoney(diff)}",
                            style = MaterialTheme.typography.labelMedium,
                            color = Theme.colors.danger,
                        )
                        else -> Text(
                            "закрыта",
                            style = MaterialTheme.typography.bodySmall,
                            color = Theme.colors.inkFaint,
                        )
                    }
                }
            }
            if (canOpen) {
                Icon(
                    TazaIcons.chevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Theme.colors.inkFaint,
                )
            } else {
                // Same width as the chevron, so status columns line up across clickable and
                // non-clickable rows.
                Spacer(Modifier.size(16.dp))
            }
        }
    }
}
