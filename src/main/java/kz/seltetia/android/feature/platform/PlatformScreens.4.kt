package kz.seltetia.android.feature.platform

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaMetricCard
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme

@Composable
private fun SummaryCards(summary: PlatformSummary) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the row width into thirds, whatever length the numbers have.
        TazaMetricCard("Моек", summary.total.toString(), Modifier.weight(1f))
        TazaMetricCard("Платят", summary.paying.toString(), Modifier.weight(1f))
        TazaMetricCard("Пробный", summary.trial.toString(), Modifier.weight(1f))
    }

    // This card is emitted beside the Row with no wrapper, so the caller's layout stacks them.
    TazaCard(padding = TazaSpacing.loose, gap = TazaSpacing.snug) {
        MoneyRow(label = "В месяц", amount = summary.mrr, emphasized = true)
        TazaDivider()
        MoneyRow(label = "Собрано в этом месяце", amount = summary.collectedThisMonth)
        // The at-risk row and its divider appear only when the amount is positive, so a zero or
        // negative value leaves no stray divider.
        if (summary.atRisk > 0) {
            TazaDivider()
            MoneyRow(
                label = "Кончается на неделе",
                amount = summary.atRisk,
                amountColor = Theme.colors.warning,
            )
        }
        // Same rule as above: no departures means no row and no divider.
        if (summary.leaving > 0) {
            TazaDivider()
            TazaLabeledRow(
                label = "Уходят",
                value = summary.leaving.toString(),
                valueColor = Theme.colors.danger,
            )
        }
    }
}

@Composable
private fun PlatformTenantCard(
    tenant: PlatformTenant,
    onOpen: () -> Unit,
) {
    TazaCard(
        modifier = Modifier.clickable(onClick = onOpen),
        padding = TazaSpacing.loose,
        gap = TazaSpacing.snug,
    ) {
        // The content uses the card's ColumnScope, so it can only be called inside such a column.
        PlatformTenantCardContent(tenant)
    }
}

/** Содержимое карточки моечной. */
@Composable
private fun ColumnScope.PlatformTenantCardContent(tenant: PlatformTenant) {
}
