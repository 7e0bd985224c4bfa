/*
 * Compose screens for a customer book: a searchable customer list, a customer detail page with
 * profile, plates, visit history and edit or archive actions, and one bottom-sheet form that both
 * creates and edits a customer. State lives in remembered MutableState holders that the screens
 * own and hand to plain helper functions, which read and write them. loadCustomers keeps the
 * unfiltered list in the model's response cache under the key "customers", and the detail screen
 * reads the same entry so it can show a customer before any request returns. Sheets and dialogs
 * are opened by boolean states on the owning screen, and their save callbacks close them and
 * reload from the server in that screen's coroutine scope. Write actions depend on model.canWrite,
 * and discount editing depends on model.isOwner.
 */
package kz.seltetia.android.feature.ops

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.Routes
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.PlateText
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFilterRow
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPhoneField
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSegmentedControl
import kz.seltetia.android.core.designsystem.TazaShapes
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BasisPoints
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.model.nilIfBlank
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.Customer
import kz.seltetia.android.core.network.CustomerBody
import kz.seltetia.android.core.network.CustomerListResponse
import kz.seltetia.android.core.network.CustomerVisit
import kz.seltetia.android.core.network.CustomerVisitsResponse
import kz.seltetia.android.core.network.DiscountType

// Builds the discount label shown for a customer.
fun discountText(customer: Customer): String =
    when (customer.discount) {
        // NONE gives an empty string, and the callers shown here call this only when the discount
        // is not NONE. AMOUNT formats discountValue as money after widening it to Long.
        DiscountType.NONE -> ""
        DiscountType.AMOUNT -> "Скидка ${MoneyText.format(customer.discountValue.toLong())}"
        // For a percent discount, discountValue is passed to BasisPoints.format, which produces
        // the number shown before the "%" sign.
        DiscountType.PERCENT -> "Скидка ${BasisPoints.format(customer.discountValue)}%"
        DiscountType.UNKNOWN -> "Скидка неизвестного типа"
    }

/** The customer list; [onBack] is null on the staff tab, which has no back button. */
@Composable
fun CustomersScreen(
    model: AppViewModel,
    navController: NavHostController,
    onBack: (() -> Unit)?,
) {
    // Raw text of the search field. It is trimmed before any matching or request, so "  " behaves
    // like an empty query.
    var search by remember { mutableStateOf("") }
    // false shows active customers only. true also shows the archived ones.
    var archive by remember { mutableStateOf(false) }
    // Starts as Idle; the first load moves it to Loading unless the cached list is shown at once.
    val loadableState = remember { mutableStateOf<Loadable<CustomerListResponse>>(Loadable.Idle) }
    val loadable by loadableState
    // Controls the create sheet. It is set by the add button and cleared on dismiss and on save.
    var addDialog by remember { mutableStateOf(false) }
    // Search results from the server; null while the query is empty.
    var found by remember { mutableStateOf<List<Customer>?>(null) }
    // Scope for work started from callbacks outside composition, such as the reload after a save.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the first full-list load runs once per entry into the screen and not on
    // recomposition.
    LaunchedEffect(Unit) { refreshCustomers(model, loadableState, "") }

    // Server-wide search, restarted on every change of the query.
    LaunchedEffect(search) {
        val query = search.trim()
        if (query.isEmpty()) {
            found = null
            return@LaunchedEffect
        }
        // A change of search cancels this effect while it waits here, so only a query that stays
        // unchanged for 300 ms reaches the server. Typing "ива" quickly therefore sends one
        // request for "ива" instead of three.
        delay(300) // debounce per keystroke
        // Throwaway holder, so the search never writes into the list's own loadable state, and the
        // loaded page and its cache stay intact.
        val result = mutableStateOf<Loadable<CustomerListResponse>>(Loadable.Idle)
        searchCustomers(model, result, query)
        // A failure leaves found as it was, and the local book below is shown instead.
        result.value.valueOrNull?.let { found = it.items }
    }

    // Empty while the list is Idle, Loading or Failed, which leaves visible empty in those states.
    val loaded = loadable.valueOrNull?.items.orEmpty()
    val query = search.trim()
    // "С архивом" adds the archived customers to the active ones, with or without a query.
    val byStatus = loaded.filter { archive || it.isActive }
    // With no query, the visible list is just the status filter. With a query, local matching
    // narrows it further.
    val localVisible = if (query.isEmpty()) byStatus else byStatus.filter { it.matchesQuery(query) }
    // Local results are used until the first server result arrives for a non-empty query. After
    // that, the union of the server and local hits is shown.
    val visible = if (query.isEmpty() || found == null) {
        localVisible
    } else {
        // IDs from server hits and local hits are joined into one set, so duplicates collapse. For
        // example, server {A, C} plus local matches [A, B] gives {A, C, B}.
        val serverIds = found?.mapTo(HashSet()) { it.id }.orEmpty() +
            loaded.filter { customer -> customer.matchesQuery(query) }.map { it.id }
        // associateBy keeps the last entry for each id, so a customer's server copy replaces its
        // copy from the loaded page.
        val byId = (loaded + found.orEmpty()).associateBy { it.id }
        // The archive filter runs last, on the merged customers. In the example, with archive off
        // and B archived, only A and C remain.
        serverIds.mapNotNull { id ->
            byId[id]?.takeIf { customer -> archive || customer.isActive }
        }
    }

    // Pull-to-refresh always reloads the full list with an empty query and does not touch the
    // server search results.
    TazaScreen(
        title = "Клиенты",
        onBack = onBack,
        onRefresh = { refreshCustomers(model, loadableState, "") },
    ) {
        item {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                leadingIcon = { Icon(TazaIcons.search, null) },
                placeholder = { Text("Имя, телефон или госномер") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            LoadableContent(loadable) { response ->
                if (model.canWrite) {
                    // Creating customers is only offered when the model allows writes.
                    TazaAddButton("Новый клиент", { addDialog = true }, icon = TazaIcons.personAdd)
                }
                TazaFilterRow(
                    options = listOf(
                        false to "Активные",
                        true to "С архивом",
                    ),
                    selected = archive,
                    onSelect = { archive = it },
                )
                // The server reported more customers than the loaded page holds. The notice sends
                // the user to search, which queries the whole base, and it is hidden once anything
                // is typed.
                if (loadable.valueOrNull?.hasMore == true && search.isBlank()) {
                    TazaNotice(
                        "Показаны первые ${loaded.size} клиентов. Начните вводить имя, телефон или номер — искать будем по всей базе.",
                        icon = TazaIcons.search,
                    )
                }
                if (visible.isEmpty()) {
                    // This checks the raw text, so a whitespace-only query shows "Никого не нашли"
                    // even though no filtering happened.
                    if (search.isEmpty()) {
                        TazaEmptyState(
                            "Клиентов пока нет",
                            TazaIcons.people,
                            description = "Клиент появляется сам, когда на приёме вводят телефон. Или добавьте вручную.",
                        )
                    } else {
                        TazaEmptyState(
                            "Никого не нашли",
                            TazaIcons.search,
                            description = "Попробуйте часть имени, номер телефона или госномер.",
                        )
                    }
                }
                // Each card opens the detail route for its customer id.
                visible.forEach { customer ->
                    TazaCard(
                        Modifier.clickable { navController.navigate(Routes.customer(customer.id)) },
                        TazaSpacing.loose,
                    ) {
                        TazaRow(
                            title = customer.name,
                            subtitle = phoneSubtitle(customer),
                            icon = if (customer.isCompany) TazaIcons.wash else TazaIcons.person,
                            trailing = {
                                Column(horizontalAlignment = Alignment.End) {
                                    // The visit count and revenue come with the list item itself,
                                    // so no per-row request is made.
                                    Text("${customer.visits} визитов", style = MaterialTheme.typography.labelMedium)
                                    MoneyValue(customer.revenue, style = MaterialTheme.typography.labelMedium)
                                }
                            },
                        )
                        // Не больше трёх госномеров в строке.
                        if (customer.plates.isNotEmpty() || customer.discount != DiscountType.NONE || !customer.isActive) {
                            // This chip row only exists if there is an archive, discount or plate
                            // chip to show. It scrolls sideways instead of wrapping.
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The archive pill comes first, then the discount pill, then the
                                // plates text.
                                if (!customer.isActive) StatusPill("Архив", TazaTone.Neutral)
                                if (customer.discount != DiscountType.NONE) {
                                    StatusPill(discountText(customer), TazaTone.Neutral, icon = TazaIcons.percent)
                                }
                                if (customer.plates.isNotEmpty()) {
                                    Text(
                                        customer.plates.take(3).joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The same form sheet serves creation when customer is null. After a save, the full list is
    // reloaded so the new customer appears.
    if (addDialog) {
        CustomerFormSheet(
            model = model,
            customer = null,
            onDismiss = { addDialog = false },
            onSaved = {
                addDialog = false
                scope.launch { refreshCustomers(model, loadableState, "") }
            },
        )
    }
}

/** Local match by name, phone digits or plate, as the server's `q` does. */
private fun Customer.matchesQuery(query: String): Boolean {
    // Example: the query "+7 701" gives q "+7 701" and digits "7701". It matches the phone "+7
    // (701) 123-45-67", whose digits "77011234567" contain "7701".
    val q = query.trim().lowercase()
    val digits = q.filter { it.isDigit() }
    // The phone test only runs when the query has digits. Without that guard, an empty digit
    // string would be contained in every phone, and a name query like "ivan" would match everyone.
    return name.lowercase().contains(q) ||
        (digits.isNotEmpty() && phone?.filter { it.isDigit() }?.contains(digits) == true) ||
        plates.any { it.lowercase().contains(q) }
}

// Shows the formatted phone unless the name already contains its last seven digits.
private fun phoneSubtitle(customer: Customer): String? {
    // A missing phone, or one with no digits, gives no subtitle.
    val raw = customer.phone ?: return null
    val digits = TazaPhone.digits(raw)
    if (digits.isEmpty()) return null
    val phoneFromName = customer.name.filter { it.isDigit() }
    // Example: the phone digits "77011234567" give the tail "1234567". For the name "Сервис
    // 1234567", the name's digits contain that tail, so the subtitle is dropped. A phone with
    // fewer than seven digits is compared whole.
    val tail = digits.takeLast(7)
    if (phoneFromName.contains(tail)) return null
    return TazaPhone.format(raw)
}

/**
 * Reads the list state so loadCustomers can decide between Loading, Failed and a warning banner.
 */
private fun customersState(state: MutableState<Loadable<CustomerListResponse>>): Loadable<CustomerListResponse> = state.value

private fun customersSearchText(state: MutableState<String>): String = state.value

private fun showCreateCustomer(state: MutableState<Boolean>): Boolean = state.value

private fun setShowCreateCustomer(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showEditCustomer(state: MutableState<Boolean>): Boolean = state.value

private fun setShowEditCustomer(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// An empty search first shows the cached list; a failure only replaces the content when nothing is shown yet.
internal suspend fun loadCustomers(model: AppViewModel, state: MutableState<Loadable<CustomerListResponse>>, searchText: String) {
    // This cache key is shared with CustomerDetailScreen, which looks a customer up in the same
    // cached list.
    val key = "customers"
    // Only the unfiltered list is cached. A search never shows cached data and never overwrites
    // the cached page.
    if (searchText.isEmpty()) {
        val cached: CustomerListResponse? = model.cachedResponse(key)
        cached?.let { setCustomersState(state, Loadable.Loaded(it)) }
    }
    // Loading is set only when nothing is shown yet, so a cached or earlier list stays on screen
    // during the request.
    if (customersState(state).valueOrNull == null) setCustomersState(state, Loadable.Loading)
    try {
        val api = model.api
        // The q parameter is sent only for a non-empty search. An empty search asks for the plain
        // list.
        val response: CustomerListResponse = api.json.decodeFromString(CustomerListResponse.serializer(), api.sendText(HttpMethod.Get, "/customers", if (searchText.isEmpty()) emptyMap() else mapOf("q" to searchText), null))
        if (searchText.isEmpty()) model.cacheResponse(key, response)
        setCustomersState(state, Loadable.Loaded(response))
    } catch (e: Throwable) {
        // If model.handle returns null or an empty message, the function returns without touching
        // the state.
        val message = model.handle(e)?.takeIf { it.isNotEmpty() } ?: return
        // When no data is shown, the failure replaces the content. When data is already on screen,
        // the data is kept and the message appears as a warning banner.
        if (customersState(state).valueOrNull == null) setCustomersState(state, Loadable.Failed(message)) else model.show(message, BannerTone.WARNING)
    }
}

@Composable
fun CustomerDetailScreen(
    model: AppViewModel,
    customerId: String,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // null until the cache or the server supplies the customer. While it is null, the detail list
    // shows only the unavailable state.
    val customerState = remember { mutableStateOf<Customer?>(null) }
    val visits = remember {
        mutableStateOf<Loadable<List<CustomerVisit>>>(Loadable.Idle)
    }
    // Flags for the edit sheet and the archive dialog. They are set by CustomerActions and read at
    // the bottom of this screen.
    val showEditSheet = remember { mutableStateOf(false) }
    val showArchiveDialog = remember { mutableStateOf(false) }
    // Message from a failed reload. customerDetailContent shows it as the last item.
    val actionError = remember { mutableStateOf<String?>(null) }

    // Restarts whenever customerId changes, so a different customer never keeps the previous one's
    // data.
    LaunchedEffect(customerId) {
        // Reuses the last "customers" list response when it holds this id, so the header can show
        // without waiting on the network; it is null when nothing was cached.
        val cached = model.cachedResponse<CustomerListResponse>("customers")
            ?.items
            ?.find { it.id == customerId }
        // A cache miss writes null here, which clears any earlier customer before the network
        // fetch.
        customerState.setCustomer(cached)
        // The server is asked only on a cache miss. A cached customer is shown as cached until a
        // refresh or a save reloads it.
        if (customerState.value == null) {
            reloadCustomer(model, customerId, customerState, actionError)
        }
        // Visits are always fetched from the server, because the cached list holds no visit
        // history.
        loadVisits(model, customerId, visits)
    }

    val customer = customerState.value
    TazaScreen(
        title = customer?.name ?: "Клиент",
        onBack = onBack,
        onRefresh = { reloadCustomer(model, customerId, customerState, actionError); loadVisits(model, customerId, visits) },
    ) {
        customerDetailContent(
            customer = customer,
            model = model,
            context = context,
            scope = scope,
            customerId = customerId,
            visits = visits,
            showEditSheet = showEditSheet,
            showArchiveDialog = showArchiveDialog,
            actionError = actionError,
        )
    }

    // Both overlays need a loaded customer, so setting a flag while customer is null shows
    // nothing.
    if (showEditSheet.value && customer != null) {
        CustomerFormSheet(
            model = model,
            customer = customer,
            onDismiss = { showEditSheet.value = false },
            onSaved = {
                showEditSheet.value = false
                scope.launch { reloadCustomer(model, customerId, customerState, actionError) }
            },
        )
    }

    // The title and the confirm label follow the current isActive value, so the same dialog both
    // archives and restores.
    if (showArchiveDialog.value && customer != null) {
        TazaConfirmDialog(
            title = if (customer.isActive) "Убрать клиента в архив?" else "Вернуть клиента из архива?",
            message = "Визиты и история остаются. Архивный клиент просто не предлагается на приёме.",
            confirmLabel = if (customer.isActive) "В архив" else "Вернуть",
            onDismiss = { showArchiveDialog.value = false },
            onConfirm = {
                showArchiveDialog.value = false
                scope.launch { toggleCustomerActive(model, customer, customerId, customerState, actionError) }
            },
        )
    }
}

/** Customer detail list: profile card, plates, visits, actions and the last save error. */
private fun LazyListScope.customerDetailContent(
    customer: Customer?,
    model: AppViewModel,
    context: Context,
    scope: CoroutineScope,
    customerId: String,
    visits: MutableState<Loadable<List<CustomerVisit>>>,
    showEditSheet: MutableState<Boolean>,
    showArchiveDialog: MutableState<Boolean>,
    actionError: MutableState<String?>,
) {
    // A null customer renders a single empty-state item and nothing else, so no actions are
    // offered without data.
    if (customer == null) {
        // This is the only item in that case. The return skips the cards and actions below.
        item { TazaEmptyState("Клиент недоступен", description = "Проверьте подключение и обновите данные.") }
        return
    }
    item {
        TazaCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.loose)) {
                // The avatar uses inkSoft for companies and brand for people, with the same colour
                // at 13% alpha as its background.
                Box(
                    modifier = Modifier.size(46.dp).clip(TazaShapes.control).background((if (customer.isCompany) Theme.colors.inkSoft else Theme.colors.brand).copy(alpha = 0.13f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(if (customer.isCompany) TazaIcons.wash else TazaIcons.person, null, Modifier.size(22.dp), tint = if (customer.isCompany) Theme.colors.inkSoft else Theme.colors.brand) }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight)) {
                    Text(customer.name, style = MaterialTheme.typography.titleMedium)
                    // Tapping the formatted phone starts a call through callCustomer with the raw
                    // phone string.
                    customer.phone?.let { phone -> Text(TazaPhone.format(phone), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.clickable { callCustomer(context, phone) }) }
                }
                if (!customer.isActive) StatusPill("Архив", TazaTone.Neutral)
            }
            // Shows the same label as the list's discount pill, here as a neutral notice.
            if (customer.discount != DiscountType.NONE) TazaNotice(discountText(customer), TazaIcons.percent, tone = TazaTone.Neutral)
            TazaDivider()
            TazaLabeledRow("Визитов", customer.visits.toString())
            TazaLabeledRow("Выручка", MoneyText.format(customer.revenue), emphasized = true)
            // Each optional field adds its row only when present. Empty notes add neither the
            // divider nor the text.
            customer.lastVisitAt?.let { TazaLabeledRow("Последний визит", BusinessDate.dateTime(it)) }
            customer.notes?.takeIf { it.isNotEmpty() }?.let { TazaDivider(); Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
    // Unlike the list card, which shows at most three plates, this row shows every plate.
    if (customer.plates.isNotEmpty()) item {
        TazaCard {
            TazaSectionHeader("Автомобили", icon = TazaIcons.car)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                customer.plates.forEach { plate -> Box(Modifier.clip(TazaShapes.pill).background(Theme.colors.surfaceSunken).padding(horizontal = TazaSpacing.base, vertical = 7.dp)) { PlateText(plate, style = MaterialTheme.typography.bodySmall) } }
            }
        }
    }
    // The visits card is shown for every loaded customer, with its own loading and retry handling.
    item { TazaCard { CustomerVisitsSection(scope, model, customerId, visits) } }
    // Edit and archive are only offered when the model allows writes.
    if (model.canWrite) item {
        TazaCard { CustomerActions(customer, showEditSheet, showArchiveDialog) }
    }
    // The error notice is the last item and only appears while actionError holds a non-null
    // message; clearing it removes the item.
    actionError.value?.let { message -> item { TazaNotice(message, TazaIcons.warning, tone = TazaTone.Danger) } }
}

// Failures to start the dialer are ignored.
private fun callCustomer(context: Context, phone: String) {
    // runCatching swallows any exception from startActivity, for example when no app can handle
    // the call intent.
    runCatching { context.startActivity(TazaPhone.callIntent(phone)) }
}

@Composable
private fun CustomerVisitsSection(
    scope: CoroutineScope,
    model: AppViewModel,
    customerId: String,
    visitsState: MutableState<Loadable<List<CustomerVisit>>>,
) {
    // The retry lambda is remembered per scope, model and customerId, and it uses the launching
    // overload of loadVisits so it can run from a click.
    val reload = remember(scope, model, customerId) { { loadVisits(scope, model, customerId, visitsState) } }
    TazaSectionHeader(title = "Визиты", icon = TazaIcons.history)
    LoadableContent(
        state = visitsState.value,
        onRetry = reload,
    ) { list -> customerVisitsContent(list) }
}

/**
 * Fire-and-forget overload: it starts the visits load in the given scope and returns at once. It
 * is chosen over the suspend overload by the CoroutineScope first argument.
 */
private fun loadVisits(scope: CoroutineScope, model: AppViewModel, customerId: String, visits: MutableState<Loadable<List<CustomerVisit>>>) {
    scope.launch { loadCustomerVisits(model, customerId, visits) }
}

/** `GET /customers/{id}/visits`: the customer's orders, newest first. */
internal suspend fun loadVisits(model: AppViewModel, customerId: String, visits: MutableState<Loadable<List<CustomerVisit>>>) {
    // Loading is shown only the first time. A refresh keeps the current visits visible.
    if (visits.value.valueOrNull == null) visits.setVisitsState(Loadable.Loading)
    try {
        visits.setVisitsState(Loadable.Loaded(model.api.get<CustomerVisitsResponse>("/customers/$customerId/visits").items))
    } catch (e: Throwable) {
        // A null message from handle ends the call silently. Unlike loadCustomers, an empty
        // message is not filtered out here.
        val message = model.handle(e) ?: return
        // Follows the same rule as the list: a failure replaces the content only when none is
        // shown, and otherwise appears as a warning banner.
        if (visits.value.valueOrNull == null) visits.setVisitsState(Loadable.Failed(message)) else model.show(message, BannerTone.WARNING)
    }
}

/** `GET /customers/{id}` into [customer]; a failure goes to [error]. */
internal suspend fun reloadCustomer(model: AppViewModel, customerId: String, customer: MutableState<Customer?>, error: MutableState<String?>) {
    try {
        // On success, the fresh customer replaces the shown one, and any earlier error notice is
        // cleared.
        customer.setCustomer(model.api.get<Customer>("/customers/$customerId"))
        error.value = null
    } catch (e: Throwable) {
        // The shown customer is kept on failure. A null result from handle also clears the notice.
        error.value = model.handle(e)
    }
}

@Composable
private fun CustomerActions(customer: Customer, state: MutableState<Boolean>, archiveDialog: MutableState<Boolean>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.base),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both buttons only raise flags. CustomerDetailScreen opens the sheet or dialog and does
        // the actual work.
        TazaSecondaryButton(
            "Изменить",
            onClick = { state.value = true },
            tone = TazaTone.Accent,
            fullWidth = true,
        )
        // The label and tone follow isActive: Danger for archiving, Neutral for restoring.
        TazaSecondaryButton(
            if (customer.isActive) "Убрать в архив" else "Вернуть из архива",
            onClick = { archiveDialog.value = true },
            tone = if (customer.isActive) TazaTone.Danger else TazaTone.Neutral,
            fullWidth = true,
        )
    }
}

@Composable
private fun CustomerFormSheet(
    model: AppViewModel,
    customer: Customer?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The draft fields are remembered without keys, so they take the customer's values once. Later
    // changes to customer do not reset a sheet that is already open.
    val nameState = remember { mutableStateOf(customer?.name.orEmpty()) }
    val name by nameState
    // Стартовое значение сразу приводим к маске ввода.
    val phoneState = remember { mutableStateOf(TazaPhone.formatInput(customer?.phone.orEmpty())) }
    val phone by phoneState
    val notesState = remember { mutableStateOf(customer?.notes.orEmpty()) }
    val notes by notesState
    // Неизвестный тип скидки в черновике заменяется на NONE; процент показываем через BasisPoints.
    val discountTypeState = remember { mutableStateOf(customer?.discount?.takeIf(DiscountType::isKnown) ?: DiscountType.NONE) }
    val discountType by discountTypeState
    // This initial text depends on the type chosen above. A percent is formatted through
    // BasisPoints, any other type shows the raw integer, and a new customer starts with an empty
    // string. An unknown type has already become NONE at this point.
    val discountValueState = remember {
        mutableStateOf(
            customer?.let {
                when (discountType) {
                    DiscountType.PERCENT -> BasisPoints.format(it.discountValue)
                    else -> it.discountValue.toString()
                }
            }.orEmpty(),
        )
    }
    val discountValue by discountValueState
    // Drives the sheet's loading indicator. It is set just before the save is launched and passed
    // on to the save call.
    val saving = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    TazaSheet(
        title = if (customer == null) "Новый клиент" else "Клиент",
        onDismiss = onDismiss,
        primaryLabel = "Сохранить",
        primaryEnabled = name.trim().length >= 2 && !TazaPhone.inputInvalid(phone),
        primaryLoading = saving.value,
        onPrimary = {
            var body = CustomerBody(
                id = customer?.id,
                name = name.trim(),
                phone = TazaPhone.normalize(phone),
                notes = notes.nilIfBlank(),
            )
            if (model.isOwner) {
                // NONE always sends 0, whatever text remains in the amount field.
                val parsedDiscount = when (discountType) {
                    DiscountType.NONE -> 0
                    // return@TazaSheet leaves onPrimary with only the error set. saving stays
                    // false and no request is made.
                    DiscountType.AMOUNT -> parseMoney(discountValue)?.toInt() ?: run {
                        error = "Введите сумму скидки целым числом в тенге."
                        return@TazaSheet
                    }
                    // A text that BasisPoints.parsePercent rejects stops the save in the same way.
                    DiscountType.PERCENT -> BasisPoints.parsePercent(discountValue) ?: run {
                        error = "Введите процент от 0 до 100, максимум с двумя знаками после запятой."
                        return@TazaSheet
                    }
                    // Неизвестный тип скидки не сохраняем.
                    DiscountType.UNKNOWN -> {
                        error = "Неизвестный тип скидки. Обновите данные и повторите."
                        return@TazaSheet
                    }
                }
                // The type goes out as its raw value, together with the parsed integer amount.
                body = body.copy(
                    discountType = discountType.raw,
                    discountValue = parsedDiscount,
                )
            }
            saving.value = true
            error = null
            scope.launch { saveNewCustomer(model, body, onSaved, errorState, saving) }
        },
    ) {
        // The draft state holders are passed down, so the content edits the same values onPrimary
        // reads.
        CustomerFormSheetContent(model, nameState, phoneState, notesState, discountTypeState, discountValueState, errorState)
    }
}

// Customer screens and their helpers. This part holds the body of the customer form sheet and the
// small state setters that it and its neighbours use.
// Members used here but declared in other parts:
//   private fun nameValue(state: MutableState<String>): String
//   private fun phoneValue(state: MutableState<String>): String
//   private fun notesValue(state: MutableState<String>): String
//   private fun discountType(state: MutableState<DiscountType>): DiscountType
//   private fun discountAmount(state: MutableState<String>): String
//   private fun errorMessage(state: MutableState<String?>): String?
@Composable
private fun ColumnScope.CustomerFormSheetContent(
    model: AppViewModel,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    notesState: MutableState<String>,
    discountTypeState: MutableState<DiscountType>,
    discountAmountState: MutableState<String>,
    errorState: MutableState<String?>
) {
    // The inputs write straight into the sheet's draft state through the small setters, and their
    // values are read back through the matching readers.
    TazaCard {
        TazaFormField("Имя") {
            TazaTextField(
                nameValue(nameState),
                { nameState.setNameValue(it) },
                placeholder = "Как зовут клиента"
            )
        }
        TazaFormField(
            "Телефон",
            hint = "По нему находится клиент на приёме и применяется скидка"
        ) {
            // The phone field gets the masked text, and TazaPhone.normalize converts it only at
            // save time.
            TazaPhoneField(phoneValue(phoneState), { phoneState.setPhoneValue(it) })
        }
        TazaFormField("Заметки") {
            TazaTextField(
                notesValue(notesState),
                { notesState.setNotesValue(it) },
                placeholder = "Необязательно",
                singleLine = false,
                minHeight = 72.dp,
                autoFocus = false
            )
        }
    }
    // Non-owners see no discount inputs, and onPrimary sends no discount fields for them either.
    if (model.isOwner) {
        TazaCard {
            TazaSectionHeader("Скидка", icon = TazaIcons.percent)
            TazaSegmentedControl(
                DiscountType.known.map { it.title },
                // An unknown type falls back to the first segment
                DiscountType.known.indexOf(discountType(discountTypeState)).coerceAtLeast(0),
                { discountTypeState.setDiscountType(DiscountType.known[it]) }
            )
            // NONE needs no value, so the field is hidden and whatever text it held is ignored at
            // save.
            if (discountType(discountTypeState) != DiscountType.NONE) {
                TazaFormField(
                    if (discountType(discountTypeState) == DiscountType.PERCENT) "Процент" else "Сумма, ₸"
                ) {
                    TazaTextField(
                        discountAmount(discountAmountState),
                        { discountAmountState.setDiscountAmount(it) },
                        placeholder = if (discountType(discountTypeState) == DiscountType.PERCENT) "35" else "1000",
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (discountType(discountTypeState) == DiscountType.PERCENT)
                                KeyboardType.Decimal
                            else
                                KeyboardType.Number
                        )
                    )
                }
            }
        }
    } else {
        TazaNotice("Скидку меняет владелец.", TazaIcons.lock, tone = TazaTone.Warning)
    }
    // The last validation or save error appears under the form until the next save attempt clears
    // it.
    errorMessage(errorState)?.let {
        TazaNotice(it, TazaIcons.warning, tone = TazaTone.Danger)
    }
}

/**
 * These readers return the current state value. Reading .value during composition makes the caller
 * recompose when that value changes.
 */
private fun nameValue(state: MutableState<String>): String = state.value
private fun phoneValue(state: MutableState<String>): String = state.value
private fun notesValue(state: MutableState<String>): String = state.value
private fun discountType(state: MutableState<DiscountType>): DiscountType = state.value
private fun discountAmount(state: MutableState<String>): String = state.value
private fun errorMessage(state: MutableState<String?>): String? = state.value

/**
 * Writes the list state for loadCustomers. Each assignment triggers recomposition of
 * CustomersScreen.
 */
private fun setCustomersState(state: MutableState<Loadable<CustomerListResponse>>, value: Loadable<CustomerListResponse>) {
    state.value = value
}

private fun MutableState<String>.setSearchQuery(value: String) {
    this.value = value
}

/**
 * The detail screen uses this setter both for a cached customer and for one fetched from the
 * server, and null is a valid value that shows the unavailable state.
 */
private fun MutableState<Customer?>.setCustomer(value: Customer?) {
    this.value = value
}

/**
 * The visits loader uses this setter for each move between Loading, Loaded and Failed.
 */
private fun MutableState<Loadable<List<CustomerVisit>>>.setVisitsState(value: Loadable<List<CustomerVisit>>) {
    this.value = value
}

private fun MutableState<String>.setDetailInput(value: String) {
    this.value = value
}

private fun MutableState<String>.setNameValue(value: String) {
    this.value = value
}

private fun MutableState<String>.setPhoneValue(value: String) {
    this.value = value
}

private fun MutableState<String>.setNotesValue(value: String) {
    this.value = value
}

/**
 * Called from the segmented control with an entry of DiscountType.known, so an unknown type cannot
 * be chosen here.
 */
private fun MutableState<DiscountType>.setDiscountType(value: DiscountType) {
    this.value = value
}

private fun MutableState<String>.setDiscountAmount(value: String) {
    this.value = value
}

private fun MutableState<String?>.setErrorMessage(value: String?) {
    this.value = value
}
