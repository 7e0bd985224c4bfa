/*
 * Provides two composable lambdas for the ops screens. The first shows a brand-coloured spinner as
 * a lazy-list item while customers load. The second draws a list of customer visits inside a
 * caller's Column. That list shows an empty state when there are no visits, and otherwise one row
 * per visit with dividers between rows. Each row holds the visit time, an optional plate, an order
 * status pill and the total.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.PlateText
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.network.CustomerVisit

/**
 * The LazyItemScope receiver means it can only be invoked as an item of a lazy list.
 */
internal val customersLoadingIndicator: @Composable LazyItemScope.() -> Unit =
    { CircularProgressIndicator(color = Theme.colors.brand) }

internal val customerVisitsContent: @Composable ColumnScope.(List<CustomerVisit>) -> Unit =
    { items: List<CustomerVisit> ->
        if (items.isEmpty()) {
            // When the list is empty, the forEachIndexed below draws nothing, so the empty state
            // is the only output.
            TazaEmptyState(title = "Визитов нет", icon = TazaIcons.car)
        }
        items.forEachIndexed { idx: Int, visit: CustomerVisit ->
            if (idx > 0) { TazaDivider() }
            // A divider comes before every row except the first, so three visits give two
            // dividers.
            Row(
                horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base),
                verticalAlignment = Alignment.CenterVertically,
        
            ) {
                // Weight 1f gives the text column all the width left after the pill and money,
                // which pushes those two to the end of the row.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight)) {
                    Text(text = BusinessDate.dateTime(visit.performedAt), style = MaterialTheme.typography.bodyMedium)
                    // When the plate is null, the column holds only the time line.
                    visit.plate?.let { plate ->
                        PlateText(value = plate, style = MaterialTheme.typography.bodySmall)
                    }
                }
                StatusPill(text = visit.orderStatus.title)
                MoneyValue(visit.total)
            }
        }
    }
