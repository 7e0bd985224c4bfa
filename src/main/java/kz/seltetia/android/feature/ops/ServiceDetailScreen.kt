/*
 * Shows one service, picked by id out of the full pricing response: its name, price type, note,
 * active pill and per-class prices, with edit and on/off actions for writers. It loads through
 * load from the pricing screen and reuses PriceLines, PriceSheet and ServiceFormSheet, so prices
 * and edits behave as they do on the list. cell and editing open the sheets, and toggling blocks a
 * second on/off tap while one is running.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.network.PricingResponse
import kz.seltetia.android.core.network.PricingService

@Composable
fun ServiceDetailScreen(model: AppViewModel, serviceId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Loadable<PricingResponse>>(Loadable.Idle) }
    var cell by remember { mutableStateOf<PriceCell?>(null) }
    var editing by remember { mutableStateOf<PricingService?>(null) }
    var toggling by remember { mutableStateOf(false) }
    val canEdit = model.canWrite

    // Keyed on serviceId; load shows the spinner only when nothing is loaded yet.
    LaunchedEffect(serviceId) { load(model, state) }

    // Taken from the loaded data, so «Услуга» shows while loading and when the id is absent.
    TazaScreen(
        title = state.value.valueOrNull?.services?.firstOrNull { it.id == serviceId }?.name ?: "Услуга",
        onBack = onBack, onRefresh = { load(model, state) },
    ) {
        item {
            LoadableContent(state.value, onRetry = { scope.launch { load(model, state) } }) { pricing ->
                val service = pricing.services.firstOrNull { it.id == serviceId }
                // A response without this id, for example after the service was removed, shows an
                // empty state instead of the page.
                if (service == null) {
                    TazaEmptyState("Услуга не найдена", TazaIcons.tag, description = "Возможно, её удалили")
                    return@LoadableContent
                }
                TazaCard {
                    Text(service.name, style = MaterialTheme.typography.titleMedium, color = Theme.colors.ink)
                    Text(service.price.title, style = MaterialTheme.typography.bodyMedium, color = Theme.colors.inkSoft)
                    service.note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint) }
                    // The pill reflects isActive from the last load.
                    if (service.isActive) StatusPill("Активна", TazaTone.Accent) else StatusPill("Отключена", TazaTone.Warning)
                }
                TazaCard {
                    TazaSectionHeader("Цены по классам", icon = TazaIcons.tag)
                    // The same lines as on the list screen: only active classes, tappable only
                    // with canEdit.
                    PriceLines(pricing, service, canEdit) { cell = it }
                }
                if (canEdit) {
                    TazaSecondaryButton("Изменить", onClick = { editing = service }, fullWidth = true)
                    // The label and tone follow isActive; toggling is set before the coroutine and
                    // cleared after serviceToggleActive returns, which keeps the button disabled
                    // in between.
                    TazaSecondaryButton(
                        if (service.isActive) "Отключить услугу" else "Включить услугу",
                        onClick = {
                            toggling = true
                            scope.launch { serviceToggleActive(model, service, state); toggling = false }
                        },
                        tone = if (service.isActive) TazaTone.Danger else TazaTone.Neutral,
                        enabled = !toggling,
                        fullWidth = true,
                    )
                }
            }
        }
    }

    // Used after a price or service save; each sheet closes before the fetch starts.
    val reload: () -> Unit = { scope.launch { load(model, state) } }
    cell?.let { PriceSheet(model, it, onDismiss = { cell = null }) { cell = null; reload() } }
    // A non-null editing opens ServiceFormSheet in edit mode for that service.
    editing?.let { ServiceFormSheet(model, it, onDismiss = { editing = null }) { editing = null; reload() } }
}
