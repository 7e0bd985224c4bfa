package kz.seltetia.android.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText

@Composable
private fun ColumnScope.attentionCardContent(summary: OwnerSummary, onCashClick: () -> Unit) {
    TazaSectionHeader(
        "Требует внимания",
        icon = TazaIcons.warning,
    ) {
        StatusPill(summary.attentionCount.toString(), summary.attentionTone)
    }
    // The cash row appears only when cashDiff is non-null.
    summary.cashDiff?.let { cashDiff ->
        TazaDivider()
        // The Box makes the whole row, including the amount, trigger onCashClick.
        Box(Modifier.clickable(onClick = onCashClick)) {
            TazaRow(
                title = "Касса не сошлась",
                subtitle = "Смены за ${BusinessDate.title(summary.day)}",
                icon = TazaIcons.payments,
                hasChevron = true,
            ) {
                // Typographic minus sign (U+2212) for shortages
                val sign = if (cashDiff > 0) "+" else "−"
                // Both the sign and the magnitude are derived from cashDiff, so the amount is
                // formatted without its own minus. For example, −1500 shows as "−" followed by the
                // formatted 1500.
                val amount = if (cashDiff > 0) cashDiff else -cashDiff
                Text(
                    text = "$sign${MoneyText.format(amount)}",
                    color = Theme.colors.danger,
                    style = MaterialTheme.typography.bodyMedium.money(),
                )
            }
        }
    }
    // The unpaid row is hidden when the count is zero, unlike the "К получению" row in
    // PaymentsCard, which always shows.
    if (summary.report.pending.count > 0) {
        TazaDivider()
        TazaLabeledRow(
            title = "Не оплачено: ${summary.report.pending.count}",
            value = MoneyText.format(summary.report.pending.total),
            hasChevron = true,
            valueColor = Theme.colors.warning,
        )
    }
    // Each issue is preceded by its own divider. An empty list adds nothing after the header.
    summary.report.issues.forEach { issue ->
        TazaDivider()
        Row(
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
            verticalAlignment = Alignment.Top,
        ) {
            // The icon has no content description. The title text next to it names the issue.
            Icon(
                imageVector = if (issue.isError) TazaIcons.error else TazaIcons.info,
                contentDescription = null,
                tint = if (issue.isError) Theme.colors.danger else Theme.colors.warning,
                modifier = Modifier.size(16.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)) {
                Text(issue.title, style = MaterialTheme.typography.titleSmall, color = Theme.colors.ink)
                Text(issue.detail, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
            }
        }
    }
}

@Composable
private fun PaymentsCard(summary: OwnerSummary) {
    val report = summary.report.report
    TazaCard {
        TazaSectionHeader("Оплаты")
        TazaLabeledRow("Получено", MoneyText.format(report.collected), cardPadding = false)
        TazaLabeledRow("Выручка", MoneyText.format(report.revenue), cardPadding = false)
        // The own and warranty lines and the reimbursement line appear together or not at all.
        if (report.splitWarranty.hasVisibleSplit) {
            SplitRevenueLine("Собственная выручка", report.splitWarranty.own)
            SplitRevenueLine("Гарантийная выручка", report.splitWarranty.warranty)
            MaterialReimbursementLine(
                report = report,
                drivers = summary.warrantyDriverTotal,
            )
        }
        TazaLabeledRow("Расходы", MoneyText.format(report.expenses), cardPadding = false)
        TazaLabeledRow("Оплачено мастерам", MoneyText.format(report.masterPayouts), cardPadding = false)
        TazaLabeledRow("Прибыль", MoneyText.format(report.treasuryProfit), cardPadding = false)
        TazaLabeledRow(
            title = "К получению от клиентов",
            value = MoneyText.format(summary.report.pending.total),
            cardPadding = false,
        )
    }
}
