package kz.seltetia.android.feature.ops

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.Routes
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFilterRow
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.network.Customer
import kz.seltetia.android.core.network.CustomerListResponse
import kz.seltetia.android.core.network.DiscountType
import kz.seltetia.android.core.network.Loadable

@Composable
private fun CustomersScreen(model: AppViewModel, navController: NavHostController) {
    var search by remember { mutableStateOf("") }
    var archive by remember { mutableStateOf(false) }
    // Starts as Loading so the first frame shows progress before allCustomers returns.
    var loadable by remember { mutableStateOf<Loadable<CustomerListResponse>>(Loadable.Loading) }
    var addDialog by remember { mutableStateOf(false) }
    // Search results from the server; null while the query is empty.
    var found by remember { mutableStateOf<List<Customer>?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        loadable = Loadable.Loading
        loadable = model.repository.allCustomers()
    }

    // Server-wide search, restarted on every change of the query.
    LaunchedEffect(search) {
        val query = search.trim()
        // Clearing the query resets found, so old server results never apply to a later query.
        if (query.isEmpty()) {
            found = null
            return@LaunchedEffect
        }
        // The effect restarts when search changes, cancelling this delay, so only a query left
        // unchanged for 300 ms reaches the server.
        delay(300) // debounce per keystroke
        model.repository.findCustomers(query).fold(
            onSuccess = { result -> found = result.items },
            onFailure = {}, // fall back to the local book below
        )
    }

    val loaded = loadable.valueOrNull?.items.orEmpty()
    val query = search.trim()
    val byStatus = loaded.filter { if (archive) !it.isActive else it.isActive }
    // Without a query only the active customers of the loaded page are shown.
    val localVisible = if (query.isEmpty()) loaded.filter { it.isActive } else byStatus
    // Until the server answers, or when it fails, found stays null and the local filter is shown
    // instead.
    val visible = if (query.isEmpty() || found == null) {
        localVisible
    } else {
        // Union of server hits and local matches by id, so a customer found locally still shows if
        // the server result misses it; the set also drops duplicates. Example: server ids {1,2}
        // plus local {2,5} gives {1,2,5}.
        val serverIds = found?.mapTo(HashSet()) { it.id }.orEmpty() +
            loaded.filter { customer -> customer.matchesQuery(query) }.map { it.id }
        // Server entries come last, so for an id present in both lists the server copy wins in
        // associateBy.
        val byId = (loaded + found.orEmpty()).associateBy { it.id }
        // The archive filter runs after the merge, so server hits obey the same Active/Archive
        // choice as local rows.
        serverIds.mapNotNull { id ->
            byId[id]?.takeIf { customer -> if (archive) !customer.isActive else customer.isActive }
        }
    }

    Screen(
        title = "Клиенты",
        onBack = { navController.popBackStack() },
        canNavigateBack = true,
        onRefresh = { scope.launch { loadable = Loadable.Loading; loadable = model.repository.allCustomers() } },
        fab = if (model.canWrite) {
            { FloatingActionButton(onClick = { addDialog = true }) { Icon(Icons.Outlined.PersonAdd, "Новый клиент") } }
        } else null,
    ) {
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            placeholder = { Text("Имя или телефон") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Everything below, including server search results, renders only once the full list has
        // loaded.
        LoadableContent(loadable) { response ->
            if (model.canWrite) {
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
            // Shown only when the loaded page is partial and nothing is typed, since a search
            // already covers the whole base.
            if (loadable.valueOrNull?.hasMore == true && search.isBlank()) {
                TazaNotice(
                    "Показаны первые ${loaded.size} клиентов. Начните вводить имя, телефон или номер — искать будем по всей базе.",
                    icon = TazaIcons.search,
                )
            }
            if (visible.isEmpty()) {
                // search.isEmpty is not trimmed, so a query of spaces shows the no-match text
                // while the full active list logic applies.
                if (search.isEmpty()) {
                    TazaEmptyState(
                        "Клиентов пока нет",
                        TazaIcons.people,
                        body = "Клиент появляется сам, когда на приёме вводят телефон. Или добавьте вручную.",
                    )
                } else {
                    TazaEmptyState(
                        "Никого не нашли",
                        TazaIcons.search,
                        body = "Попробуйте часть имени, номер телефона или госномер.",
                    )
                }
            }
            visible.forEach { customer ->
                TazaCard(
                    Modifier.clickable { navController.navigate(Routes.customer(customer.id)) },
                    TazaSpacing.loose,
                ) {
                    TazaRow(
                        title = customer.name,
                        subtitle = phoneSubtitle(customer),
                        leadingIcon = if (customer.isCompany) TazaIcons.wash else TazaIcons.person,
                        leadingTint = true,
                        trailing = {
                            Column(horizontalAlignment = Alignment.End) {
                                Text("${customer.visits} визитов", style = MaterialTheme.typography.labelMedium)
                                MoneyValue(customer.revenue, style = MaterialTheme.typography.labelMedium)
                            }
                        },
                    )
                    // Не больше трёх госномеров в строке.
                    if (customer.plates.isNotEmpty() || customer.discount != DiscountType.NONE || !customer.isActive) {
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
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
