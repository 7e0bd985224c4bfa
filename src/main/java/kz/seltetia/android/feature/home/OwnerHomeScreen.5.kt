package kz.seltetia.android.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kz.seltetia.android.core.designsystem.TazaAmount
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaShapes
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.network.PeriodReport

@Composable
private fun ColumnScope.DayCardContent(onClick: () -> Unit, summary: OwnerSummary, report: PeriodReport) {
    // The whole card is one tap target, so the chevron below only hints at the tap and has no
    // click handler of its own.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title date comes from summary.day, while every amount on the card comes from
            // report.
            Text(
                text = "Прибыль · ${BusinessDate.title(summary.day)}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = Theme.colors.onHeroSoft,
            )
            Icon(
                imageVector = TazaIcons.chevronRight,
                contentDescription = "Как рассчитано",
                tint = Theme.colors.onHeroSoft,
                modifier = Modifier.size(14.dp),
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base),
        ) {
            // weight(1f) lets the amount fill the space left after the chip, which keeps its
            // natural width.
            TazaAmount(
                amount = MoneyText.format(report.profit),
                modifier = Modifier.weight(1f),
                color = if (report.profit < 0) Theme.colors.danger else Theme.colors.onHero,
                currencyColor = Theme.colors.onHeroSoft,
            )
            // The margin chip is left out entirely when marginPercent is null, and the amount then
            // takes the full row width.
            summary.marginPercent?.let { margin ->
                Text(
                    text = "${margin}% от выручки",
                    style = MaterialTheme.typography.labelMedium,
                    color = Theme.colors.onHero,
                    modifier = Modifier
                        .clip(TazaShapes.pill)
                        .background(Theme.colors.onHero.copy(alpha = 0.14f))
                        .padding(horizontal = TazaSpacing.base, vertical = TazaSpacing.snug),
                )
            }
        }
        // Три показателя под итогом: выручка, зарплата, расходы.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        ) {
            // Equal weights split the row into thirds whatever the length of each formatted
            // amount.
            HeroFact(
                label = "Выручка",
                value = MoneyText.format(report.revenue),
                modifier = Modifier.weight(1f),
            )
            HeroFact(
                label = "Зарплата",
                value = MoneyText.format(report.payroll.totalAccrued),
                modifier = Modifier.weight(1f),
            )
            HeroFact(
                label = "Расходы",
                value = MoneyText.format(report.expensesTotal),
                modifier = Modifier.weight(1f),
            )
        }
    }
}
