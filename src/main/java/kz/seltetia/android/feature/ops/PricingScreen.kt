/*
 * Manages the price list: a screen of services with their per-class prices, plus sheets to set one
 * price, add a class, and add or edit a service. cell, addClass and addService each open a sheet;
 * each sheet's onSaved closes it, and then reload fetches the data again. PriceLines, shared with
 * the service page, turns a tapped line into a PriceCell for PriceSheet. Every sheet keeps field,
 * error and saving states, disables its primary button until the input passes a check, and runs
 * its save in a coroutine that receives those states.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.Routes
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.PriceType
import kz.seltetia.android.core.network.PricingResponse
import kz.seltetia.android.core.network.PricingService

/** Loads `/pricing` into [state]; the spinner only on a first load, a refresh failure goes to the banner. */
internal suspend fun load(model: AppViewModel, state: MutableState<Loadable<PricingResponse>>) {
    // A first load, or one after a failure, shows the spinner; a refresh with data on screen keeps
    // the old list visible.
    if (state.value.valueOrNull == null) state.value = Loadable.Loading
    try {
        // The fetch into state is done by serviceDetailLoad.
        serviceDetailLoad(model, state)
    } catch (e: Throwable) {
        // A null from handle ends here with nothing shown and the state left as it was, which on a
        // first load is Loading.
        val message = model.handle(e) ?: return
        // The state becomes Failed only when nothing is loaded; otherwise the old list stays and
        // the message goes to a warning banner.
        if (state.value.valueOrNull == null) state.value = Loadable.Failed(message)
        else model.show(message, BannerTone.WARNING)
    }
}

@Composable
fun PricingScreen(model: AppViewModel, navController: NavHostController, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Loadable<PricingResponse>>(Loadable.Idle) }
    // A non-null cell opens PriceSheet for that service and class pair.
    var cell by remember { mutableStateOf<PriceCell?>(null) }
    var addClass by remember { mutableStateOf(false) }
    var addService by remember { mutableStateOf(false) }
    val canEdit = model.canWrite

    // The first load goes through loadPricingInit, pull-to-refresh through loadPricingRefresh, and
    // the retry through loadPricingRetry.
    LaunchedEffect(Unit) { loadPricingInit(model, state) }

    TazaScreen(title = "Услуги и цены", onBack = onBack, onRefresh = { loadPricingRefresh(model, state) }) {
        item {
            LoadableContent(state.value, onRetry = { scope.launch { loadPricingRetry(model, state) } }) { pricing ->
                if (pricing.services.isEmpty()) TazaEmptyState("Услуг пока нет", TazaIcons.tag)
                // Services are ordered by PricingServiceSortComparator, not in response order.
                pricing.services.sortedWith(PricingServiceSortComparator()).forEach { service ->
                    TazaCard {
                        TazaRow(
                            title = service.name,
                            subtitle = serviceSubtitle(service),
                            chevron = true,
                            modifier = Modifier.clickable { navController.navigate(Routes.service(service.id)) },
                        )
                        // A tapped price line stores its PriceCell in cell, which opens PriceSheet
                        // below.
                        PriceLines(pricing, service, canEdit) { cell = it }
                    }
                }
                // Adding classes and services needs canWrite, the same rule that makes price lines
                // tappable.
                if (canEdit) {
                    TazaAddButton("Добавить услугу", { addService = true })
                    TazaAddButton("Добавить класс", { addClass = true })
                }
            }
        }
    }

    // Shared by all three sheets; each onSaved clears its own flag first, so the sheet closes
    // before the list is fetched again.
    val reload: () -> Unit = { scope.launch { reloadPricingAfterSave(model, state) } }
    cell?.let { PriceSheet(model, it, onDismiss = { cell = null }) { cell = null; reload() } }
    if (addClass) ClassSheet(model, onDismiss = { addClass = false }) { addClass = false; reload() }
    if (addService) ServiceFormSheet(model, null, onDismiss = { addService = false }) { addService = false; reload() }
}

/**
 * Joins only the non-null parts: a service with a note that is switched off gives «price title ·
 * note · отключена», and an active one with no note gives just the price title.
 */
internal fun serviceSubtitle(service: PricingService): String =
    listOfNotNull(service.price.title, service.note, if (service.isActive) null else "отключена").joinToString(" · ")

/** The price of [service] per active class (sorted); a tap on a line opens the price sheet when [canEdit]. */
@Composable
internal fun PriceLines(pricing: PricingResponse, service: PricingService, canEdit: Boolean, onCell: (PriceCell) -> Unit) {
    // Inactive classes get no line at all, while every active class gets one, whether it has a
    // price or not.
    pricing.classes.filter { it.isActive }.sortedWith(PricingClassSortComparator()).forEach { carClass ->
        val price = pricing.prices.firstOrNull { it.serviceId == service.id && it.classId == carClass.id }?.price
        TazaDivider()
        Row(
            Modifier.fillMaxWidth().clickable(enabled = canEdit) {
                // A missing price is passed on as 0, which PriceSheet shows as an empty field.
                onCell(PriceCell(service.id, service.name, carClass.id, carClass.name, price ?: 0L))
            }.padding(vertical = TazaSpacing.tight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(carClass.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = Theme.colors.inkSoft)
            // A missing price shows as a faint dash instead of an amount.
            Text(
                price?.let(MoneyText::format) ?: "—",
                style = MaterialTheme.typography.bodyMedium.money(),
                color = if (price == null) Theme.colors.inkFaint else Theme.colors.ink,
            )
        }
    }
}

@Composable
internal fun PriceSheet(model: AppViewModel, cell: PriceCell, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded once from the cell; a value of 0 or less starts empty, so the placeholder shows
    // instead of 0.
    var amount by remember { mutableStateOf(if (cell.current > 0) cell.current.toString() else "") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Parsed on every recomposition; a null result disables Save and makes onPrimary do nothing.
    val value = parseMoney(amount)

    TazaSheet(
        title = "${cell.serviceName} · ${cell.className}",
        onDismiss = onDismiss,
        onPrimary = {
            if (value != null) {
                saving.value = true; error.value = null
                // Sends the value parsed in this composition, not the raw text.
                scope.launch { savePrice(model, cell.serviceId, cell.classId, value, onSaved, error, saving) }
            }
        },
        primaryLabel = "Сохранить",
        primaryEnabled = value != null,
        primaryLoading = saving.value,
    ) {
        TazaCard {
            TazaFormField("Цена, ₸") {
                TazaTextField(
                    value = amount, onValueChange = { amount = it }, placeholder = "0",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    textStyle = MaterialTheme.typography.titleMedium.money(),
                )
            }
        }
        error.value?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
    }
}

@Composable
private fun ClassSheet(model: AppViewModel, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Only a name is asked for; Add stays disabled while it is blank, and the name state itself
    // goes to saveClass.
    val name = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }

    TazaSheet(
        title = "Новый класс",
        onDismiss = onDismiss,
        onPrimary = {
            saving.value = true; error.value = null
            scope.launch { saveClass(model, onSaved, name, error, saving) }
        },
        primaryLabel = "Добавить",
        primaryEnabled = name.value.isNotBlank(),
        primaryLoading = saving.value,
    ) {
        TazaCard {
            TazaFormField("Название") {
                TazaTextField(value = name.value, onValueChange = { name.value = it }, placeholder = "Например, Кроссовер")
            }
        }
        error.value?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
    }
}

/** Adds a service ([service] null) or edits it; the save is [saveServiceForm]. */
@Composable
internal fun ServiceFormSheet(model: AppViewModel, service: PricingService?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(service?.name ?: "") }
    // An existing service keeps its type unless it is UNKNOWN; new services and UNKNOWN ones start
    // as FIXED.
    val priceType = remember { mutableStateOf(service?.price?.takeIf { it != PriceType.UNKNOWN } ?: PriceType.FIXED) }
    val note = remember { mutableStateOf(service?.note ?: "") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }

    TazaSheet(
        title = if (service == null) "Новая услуга" else "Изменить услугу",
        onDismiss = onDismiss,
        onPrimary = {
            saving.value = true; error.value = null
            scope.launch { saveServiceForm(model, service, onSaved, name, priceType, note, error, saving) }
        },
        primaryLabel = "Сохранить",
        primaryEnabled = name.value.isNotBlank(),
        primaryLoading = saving.value,
    ) {
        TazaCard {
            TazaFormField("Название") {
                TazaTextField(value = name.value, onValueChange = { name.value = it }, placeholder = "Например, Комплекс")
            }
            TazaFormField("Тип цены") {
                // The menu offers PriceType.known, each shown by its title.
                TazaMenuField(PriceType.known.map { it to it.title }, priceType.value, { priceType.value = it })
            }
            TazaFormField("Примечание") {
                TazaTextField(value = note.value, onValueChange = { note.value = it }, placeholder = "Необязательно")
            }
        }
        // Shows the error that the save step sets.
        error.value?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
    }
}
