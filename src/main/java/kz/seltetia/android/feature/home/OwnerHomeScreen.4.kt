package kz.seltetia.android.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kz.seltetia.android.core.designsystem.TazaHeroCard
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaShapes
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme

@Composable
private fun LocationSwitcher(
    name: String,
    onOpen: () -> Unit,
) {
    // The outer padding sits outside the clip and click area, so the ripple and touch target cover
    // only the inner padded row. Swapping the order would widen the pressable region to the screen
    // edge.
    Row(
        modifier = Modifier
            .padding(horizontal = TazaSpacing.loose)
            .clip(TazaShapes.control)
            .clickable(onClick = onOpen)
            .padding(horizontal = TazaSpacing.tight, vertical = TazaSpacing.snug),
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.tight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description keeps this icon out of accessibility; the chevron carries the spoken
        // label.
        Icon(TazaIcons.building, null, Modifier.size(18.dp), tint = Theme.colors.inkSoft)
        // weight(1f, fill = false) caps the name at the space left after both icons, so a long
        // name gives way before the chevron is pushed off. A short name keeps its natural width.
        Text(
            name,
            Modifier.weight(1f, fill = false),
            color = Theme.colors.ink,
            style = MaterialTheme.typography.titleSmall,
        )
        Icon(
            TazaIcons.chevronRight,
            "Мои точки",
            Modifier.size(18.dp),
            tint = Theme.colors.inkFaint,
        )
    }
}

/** Hero card summarising the owner's period report. */
@Composable
private fun DayCard(summary: OwnerSummary, onTrace: () -> Unit) {
    val r = summary.report.report
    TazaHeroCard(
        padding = TazaSpacing.loose,
    ) {
        // ── caption + actions: signal dot · "Трассировка" · period chip · radar ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The clip comes before background so the fill takes the pill shape.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(TazaShapes.pill)
                    .background(Theme.colors.emerald),
            )
            Spacer(Modifier.width(TazaSpacing.tight))
            // weight(1f) makes the caption absorb the free space, pinning the chip and radar icon
            // to the end.
            Eyebrow(
                "Трассировка",
                modifier = Modifier.weight(1f),
                color = Theme.colors.ink,
            )
            PeriodChip(period = summary.period)
            Spacer(Modifier.width(TazaSpacing.tight))
            Icon(TazaIcons.radar, null, Modifier.size(18.dp), tint = Theme.colors.inkSoft)
        }

        Spacer(Modifier.height(TazaSpacing.loose))

        dayCardContent(onTrace, summary, r, this)
    }
}
