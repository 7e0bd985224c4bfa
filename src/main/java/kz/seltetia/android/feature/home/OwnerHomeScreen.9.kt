package kz.seltetia.android.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kz.seltetia.android.core.designsystem.TazaAmount
import kz.seltetia.android.core.designsystem.TazaBar
import kz.seltetia.android.core.designsystem.TazaBarChart
import kz.seltetia.android.core.designsystem.TazaDelta
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaIconButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.cars
import kz.seltetia.android.core.model.MoneyText

// Content of the weeks card: the week switcher, revenue and growth,
// orders, the selected day's total, and the bar chart.
@Composable
internal fun ColumnScope.WeeksCardContent(
    chartBars: List<TazaBar>,
    selectedDay: String?,
    onSelectDay: (String) -> Unit,
    summary: OwnerSummary,
    selectedWeek: String,
    onSelectWeek: (String) -> Unit,
) {
    val c = Theme.colors

    // The week navigator.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
    ) {
        Text(
            summary.weekTitle(selectedWeek),
            style = MaterialTheme.typography.titleSmall,
            color = c.ink,
            modifier = Modifier.weight(1f),
        )
        // A null neighbour means there is no week beyond that end, so the matching chevron is
        // disabled.
        val older = summary.weekBefore(selectedWeek)
        val newer = summary.weekAfter(selectedWeek)
        TazaIconButton(
            TazaIcons.ChevronLeft,
            onClick = remember(older, onSelectWeek) { { older?.let(onSelectWeek) } },
            contentDescription = "Предыдущая неделя",
            enabled = older != null,
        )
        TazaIconButton(
            TazaIcons.ChevronRight,
            onClick = remember(newer, onSelectWeek) { { newer?.let(onSelectWeek) } },
            contentDescription = "Следующая неделя",
            enabled = newer != null,
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        ) {
            TazaAmount(
                MoneyText.format(summary.weekRevenue(selectedWeek)),
                style = MaterialTheme.typography.displaySmall,
                suffixStyle = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f, fill = false),
            )
            // Growth can be null, and then no delta is drawn.
            summary.weekGrowth(selectedWeek)?.let { TazaDelta(it) }
        }
        Text(
            cars(summary.weekOrders(selectedWeek)),
            style = MaterialTheme.typography.bodySmall,
            color = c.inkSoft,
        )
    }

    TazaDivider()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            selectedDay?.let { BusinessDate.title(it) } ?: "—",
            style = MaterialTheme.typography.bodySmall,
            color = c.inkSoft,
            modifier = Modifier.weight(1f),
        )
        Text(
            MoneyText.format(chartBars.firstOrNull { it.id == selectedDay }?.value ?: 0L),
            style = MaterialTheme.typography.bodyMedium.money(),
            color = c.ink,
        )
    }

    TazaBarChart(
        bars = chartBars,
        active = selectedDay,
        onBarClick = onSelectDay,
    )
}
