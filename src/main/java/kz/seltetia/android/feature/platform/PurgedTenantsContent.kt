/*
 * Holds two composable lambdas for the purged-tenant area of the platform screens. The first is
 * called on a column with a purged-tenant list and shows an empty state when the list has no
 * items, or else one card per tenant. The second draws a single summary row with a chevron.
 */
package kz.seltetia.android.feature.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate

internal object PurgedTenantsContent {
	/**
	 * The ColumnScope receiver stacks the cards directly in the caller's column; the empty and
	 * non-empty cases are exclusive.
	 */
	@JvmField val purgedListContent: @Composable ColumnScope.(PurgedTenantList) -> Unit = { list ->
		if (list.items.isEmpty()) {
			TazaEmptyState(
				title = "Пока никого не удаляли",
				icon = TazaIcons.history,
				description = "Здесь останутся название и телефон владельца — чтобы было " +
					"кому позвонить",
			)
		} else {
			list.items.forEach { tenant ->
				TazaCard(padding = TazaSpacing.snug) {
					Row(
						verticalAlignment = Alignment.Top,
						horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
						modifier = Modifier.fillMaxWidth(),
					) {
						// weight(1f) gives the name and subtitle all leftover width, so the
						// purge-date text keeps its natural width at the right.
						Column(Modifier.weight(1f)) {
							Text(
								tenant.name,
								style = MaterialTheme.typography.bodyLarge,
								color = Theme.colors.ink,
							)
							Text(
								tenant.subtitle,
								style = MaterialTheme.typography.bodySmall,
								color = Theme.colors.inkFaint,
							)
						}
						Text(
							"Удалена ${BusinessDate.human(tenant.purgedAt)}",
							style = MaterialTheme.typography.bodySmall,
							color = Theme.colors.inkSoft,
						)
					}
					// The contact buttons sit below the row and use the owner phone kept on the
					// purged record.
					PlatformContactButtons(tenant.ownerPhone)
				}
			}
		}
	}

	@JvmField val deletedCardContent: @Composable ColumnScope.() -> Unit = {
		TazaRow(
			icon = TazaIcons.history,
			title = "Удалённые мойки",
			subtitle = "Данные стёрты, остались название и телефон",
			chevron = true,
		)
	}
}
