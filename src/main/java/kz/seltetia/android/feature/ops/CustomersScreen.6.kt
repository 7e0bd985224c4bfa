package kz.seltetia.android.feature.ops

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.PlateText
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmpty
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaShapes
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.network.Customer
import kz.seltetia.android.core.network.DiscountType

/** Customer detail list: profile card, plates, actions, edit section and the last save error. */
private fun LazyListScope.customerDetailContent(
    customer: Customer?,
    model: AppViewModel,
    context: Context,
    scope: CoroutineScope,
    returnTab: String,
    actionState: MutableState<String>,
    editState: MutableState<String>,
    editDraftState: MutableState<String>,
    saveError: MutableState<String?>,
) {
    // A null customer renders a single empty-state item and nothing else, so no actions or edit
    // section are offered without data.
    if (customer == null) {
        item { TazaEmpty("Клиент недоступен", "Проверьте подключение и обновите данные.", Modifier.padding(vertical = TazaSpacing.huge)) }
        return
    }
    item {
        TazaCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.loose)) {
                // Companies and people share one avatar layout; only the icon and tint differ,
                // with the background at 13% of the tint colour.
                Box(
                    modifier = Modifier.size(46.dp).clip(TazaShapes.control).background((if (customer.isCompany) Theme.colors.inkSoft else Theme.colors.brand).copy(alpha = 0.13f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(if (customer.isCompany) TazaIcons.wash else TazaIcons.person, null, Modifier.size(22.dp), tint = if (customer.isCompany) Theme.colors.inkSoft else Theme.colors.brand) }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight)) {
                    Text(customer.name, style = MaterialTheme.typography.titleMedium)
                    // The number is shown formatted, but the raw phone value is passed to the
                    // click handler.
                    customer.phone?.let { phone -> Text(TazaPhone.format(phone), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.clickable { onPhoneClick(context, phone) }) }
                }
                // Inactive customers are marked as archived but keep all detail rows and actions.
                if (!customer.isActive) StatusPill("Архив", TazaTone.Neutral)
            }
            // A discount notice appears for any discount type other than NONE; its wording comes
            // from discountText.
            if (customer.discount != DiscountType.NONE) TazaNotice(discountText(customer), TazaIcons.percent, tone = TazaTone.Neutral)
            TazaDivider()
            TazaLabeledRow("Визитов", customer.visits.toString())
            TazaLabeledRow("Выручка", MoneyText.format(customer.revenue), bold = true)
            customer.lastVisitAt?.let { TazaLabeledRow("Последний визит", BusinessDate.dateTime(it)) }
            // Blank notes are skipped entirely, including their divider, so an empty string leaves
            // no stray separator in the card.
            customer.notes?.takeIf { it.isNotEmpty() }?.let { TazaDivider(); Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
    // The vehicles card is omitted when the customer has no plates instead of showing an empty
    // header.
    if (customer.plates.isNotEmpty()) item {
        TazaCard {
            TazaSectionHeader("Автомобили", icon = TazaIcons.car)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                // Plates scroll sideways in one row rather than wrapping, so many plates keep the
                // card height fixed.
                customer.plates.forEach { plate -> Box(Modifier.clip(TazaShapes.pill).background(Theme.colors.surfaceSunken).padding(horizontal = TazaSpacing.base, vertical = 7.dp)) { PlateText(plate, style = MaterialTheme.typography.bodySmall) } }
            }
        }
    }
    item { TazaCard { CustomerActions(scope, model, returnTab, actionState) } }
    // The edit section is only added when the model allows writes; read-only users still see the
    // action card above.
    if (model.canWrite) item {
        CustomerEditSection(customer, editState, editDraftState)
    }
    // The error notice is the last item, below the edit section, and only appears while saveError
    // holds a non-null message; clearing it removes the item.
    saveError.value?.let { message -> item { TazaNotice(message, TazaIcons.warning, tone = TazaTone.Danger) } }
}
