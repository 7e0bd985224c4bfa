package kz.seltetia.android.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.network.PeriodReport

@Composable
private fun PaymentsCard(report: PeriodReport, summary: OwnerSummary) {
    TazaCard {
        TazaSectionHeader(title = "Куда пришли деньги", icon = TazaIcons.Card)
        MoneyRow("Наличные", report.byPayment.cash)
        MoneyRow("Kaspi", report.byPayment.kaspi)
        MoneyRow("Карта", report.byPayment.card)
        // Per-method amounts come after the cash, Kaspi and card rows and carry a hint that they
        // are revenue, not the cash drawer.
        for (m in report.byMethod) MoneyRow(m.name, m.amount, hint = "выручка, не касса")
        // The unknown-payment row appears only when some amount is unattributed, and it uses the
        // warning colour to draw attention.
        if (report.byPayment.unknown > 0) {
            MoneyRow(
                "Не указано",
                report.byPayment.unknown,
                amountColor = Theme.colors.warning,
            )
        }
        TazaDivider()
        MoneyRow("Зарплата за день", report.payroll.totalAccrued)
        // Строка выдачи после смен показывается, только когда выдано больше нуля.
        if (summary.paidOut > 0) {
            MoneyRow("Выдано после смен", summary.paidOut)
        }
        MoneyRow("Расходы", report.expensesTotal)
        // This footnote qualifies the payroll row: it covers car percentages and shift pay, not
        // the monthly salary.
        Text(
            "Проценты с машин и оплата за смены. Месячный оклад в день не входит — он в зарплате за месяц",
            style = MaterialTheme.typography.bodySmall,
            color = Theme.colors.inkFaint,
        )
    }
}

@Composable
private fun LinksCard(controller: NavHostController) {
    TazaCard(spacing = TazaSpacing.snug, contentPadding = TazaSpacing.hair) {
        // These route strings must match destinations registered on the controller, or navigate
        // fails.
        HomeLink("Отчёт за период", TazaIcons.Report) { controller.navigate("report/detail") }
        TazaDivider()
        HomeLink("Зарплата", TazaIcons.Money) { controller.navigate("payroll/detail") }
        TazaDivider()
        HomeLink("Расходы", TazaIcons.Expense) { controller.navigate("expenses") }
        TazaDivider()
        HomeLink("Смена и касса", TazaIcons.Schedule) { controller.navigate("shift/detail") }
    }
}

@Composable
private fun HomeLink(title: String, icon: ImageVector, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = TazaSpacing.snug, vertical = TazaSpacing.snug),
        contentAlignment = Alignment.CenterStart,
    ) {
        TazaRow(
            title = title,
            leading = icon,
            showChevron = true,
        )
    }
}
