package kz.seltetia.android.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.network.Payday

@Composable
private fun PaydaysCard(
    paydays: List<Payday>,
    canGive: Boolean,
    onGive: (Payday) -> Unit,
) {
    TazaCard {
        TazaSectionHeader(
            title = "Сегодня день зарплаты",
            icon = TazaIcons.money,
            subtitle = "Месячный оклад. В прибыль дня не входит — он считается в зарплате за месяц",
        )
        // A divider goes only between rows, never above the first. An empty list leaves just the
        // header.
        paydays.forEachIndexed { index, payday ->
            if (index > 0) TazaDivider()
            // The 52dp minimum keeps rows the same height whether they end in a button, a pill or
            // nothing.
            Row(
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base),
            ) {
                // The weight gives the name column all leftover width, pushing the amount and
                // control to the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair),
                ) {
                    Text(
                        payday.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = Theme.colors.ink,
                    )
                    Text(
                        OwnerSummary.salaryComment(payday.month),
                        style = MaterialTheme.typography.bodySmall,
                        color = Theme.colors.inkFaint,
                    )
                }
                // This shows the full monthly salary, not the unpaid remainder that decides which
                // control appears.
                Text(
                    MoneyText.format(payday.salary),
                    style = MaterialTheme.typography.bodyMedium.money(),
                    color = Theme.colors.ink,
                )
                // An unpaid remainder gets a pay-out button when allowed; otherwise the receipt status is shown.
                if (payday.rest > 0) {
                    // Without the right to pay, a row with an unpaid remainder shows neither a
                    // button nor a status pill, so its right side stays empty.
                    if (canGive) {
                        TazaPrimaryButton("Выдать", { onGive(payday) }, fullWidth = false, compact = true)
                    }
                } else if (payday.received) {
                    StatusPill("получил")
                } else {
                    // The remainder is settled, but the receipt has not been confirmed yet.
                    StatusPill("ждёт «получил»", TazaTone.Warning)
                }
            }
        }
    }
}
