package kz.seltetia.android.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import kotlin.math.roundToInt
import kz.seltetia.android.core.designsystem.TazaAmount
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaShapes
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTickMeter
import kz.seltetia.android.core.designsystem.Theme

// Shows the share of the day's revenue already paid; nothing is drawn without a ratio.
@Composable
private fun PaidMeterCard(summary: OwnerSummary) {
    // A null ratio returns before anything is emitted, so the whole card is absent rather than
    // showing an empty meter.
    val ratio = summary.paidRatio ?: return
    TazaCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The ratio is scaled to a whole percent, e.g. 0.456 gives 45.6, which rounds to "46
            // %".
            TazaAmount(
                text = "${(ratio * 100.0).roundToInt()} %",
                modifier = Modifier.weight(1f),
            )
            // The badge is optional; the weighted amount takes whatever width it leaves.
            val badge = summary.paidBadge
            if (badge != null) {
                Text(
                    text = badge,
                    modifier = Modifier
                        .clip(TazaShapes.pill)
                        .background(Theme.colors.surfaceSunken)
                        .padding(horizontal = TazaSpacing.base, vertical = TazaSpacing.snug),
                    color = Theme.colors.inkSoft,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The meter reads the same ratio as the percentage above, so the two always agree.
        TazaTickMeter(ratio)
        Text(
            text = "Оплачено за день",
            color = Theme.colors.inkSoft,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Hidden when there is nothing that needs the owner's attention.
@Composable
private fun AttentionCard(summary: OwnerSummary, onShift: () -> Unit) {
    // Only a count of exactly zero hides the card, so any other value, even a negative one, still
    // shows it.
    if (summary.attentionCount == 0) return
    TazaCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.md),
        ) {
            // The icon is decorative; the title beside it carries the meaning for screen readers.
            Icon(Icons.Filled.Warning, contentDescription = null, tint = Theme.colors.warning)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                Text("Нужно внимание", color = Theme.colors.ink, style = MaterialTheme.typography.titleMedium)
                // Each detail line is dropped when its helper returns null, so the card can show
                // just the title.
                attentionSummaryLine(summary)?.let {
                    Text(
                        text = it,
                        color = Theme.colors.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                attentionTransferErrorLine(summary)?.let {
                    Text(
                        text = it,
                        color = Theme.colors.danger,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            TextButton(onClick = onShift) { Text("Смены") }
        }
    }
}
