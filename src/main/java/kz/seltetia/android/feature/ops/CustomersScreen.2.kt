package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.EmptyState
import kz.seltetia.android.core.designsystem.ListCard
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableList
import kz.seltetia.android.core.designsystem.PrimaryButton
import kz.seltetia.android.core.designsystem.Spacing
import kz.seltetia.android.core.designsystem.TazaBottomSheet
import kz.seltetia.android.core.designsystem.TazaColors
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.network.CreateCustomerRequest
import kz.seltetia.android.core.network.Customer
import kz.seltetia.android.core.network.CustomerListResponse

@Composable
fun CustomersScreen(
    model: AppViewModel,
    navController: NavHostController,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts as Idle. The first LaunchedEffect run, with an empty query, moves it to Loading.
    var state by remember { mutableStateOf<Loadable<CustomerListResponse>>(Loadable.Idle) }
    var query by remember { mutableStateOf("") }
    var includeInactive by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }

    // Fetches the customer list for the given search text into the screen state.
    suspend fun load(q: String) {
        // Loading is set before the request so LoadableList shows progress instead of the stale
        // list.
        state = Loadable.Loading
        state = model.repository.listCustomers(q).fold(
            onSuccess = { Loadable.Ready(it) },
            onFailure = { Loadable.Failed(it.message.orEmpty()) },
        )
    }

    // Server-side search only starts from two characters.
    val debounced = query.trim().takeIf { it.length >= 2 }.orEmpty()
    // This is empty while the list is Idle, Loading or Failed, so the filter then yields nothing.
    val base = state.valueOrNull?.items.orEmpty()
    // Keyed on the normalized query, so each keystroke that changes it cancels the pending delay
    // and starts over. One-character input maps to "", so typing "a" after a cleared field does
    // not refetch.
    LaunchedEffect(debounced) {
        // Debounce typing before searching.
        if (debounced.isNotEmpty()) delay(400)
        load(debounced)
    }

    // Filtering runs locally on every keystroke over the last server result, so the list narrows
    // before the debounced search returns.
    val displayed = remember(state, query, includeInactive) {
        val activeOnly = base.filter { includeInactive || it.isActive }
        val q = query.trim().lowercase()
        if (q.isEmpty()) activeOnly
        else {
            // Phone matching compares digits only. For example, query "701 12" gives "70112",
            // which matches a stored "+7 (701) 123-45-67" once that is stripped to "77011234567".
            val digits = q.filter { it.isDigit() }
            activeOnly.filter { c ->
                c.name.lowercase().contains(q) ||
                    (digits.isNotEmpty() && c.phone?.filter { it.isDigit() }?.contains(digits) == true) ||
                    c.plates.any { it.lowercase().contains(q) }
            }
        }
    }

    TazaScreen(
        title = "Клиенты",
        onBack = onBack,
        onRefresh = { load(debounced) },
    ) {
        item {
            TazaTextField(
                value = query,
                onValueChange = { query = it },
                label = "Имя, телефон или госномер",
                leadingIcon = TazaIcons.search,
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.s)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Показывать неактивных", modifier = Modifier.weight(1f))
                    Switch(checked = includeInactive, onCheckedChange = { includeInactive = it })
                }
                PrimaryButton(label = "Добавить клиента", onClick = { showCreate = true })
                LoadableList(
                    state = state,
                    items = displayed,
                    retry = { scope.launch { load(debounced) } },
                    empty = {
                        EmptyState(
                            title = "Клиентов пока нет",
                            subtitle = "Добавьте первого клиента кнопкой внизу.",
                            icon = TazaIcons.customers,
                        )
                    },
                ) { customer ->
                    ListCard(
                        title = customer.name,
                        subtitle = customer.phone,
                        leadingIcon = TazaIcons.customers,
                        onClick = { navController.navigate("${Routes.CUSTOMER_DETAIL}/${customer.id}") },
                    )
                }
            }
        }
    }

    if (showCreate) {
        CustomerFormSheet(
            model = model,
            editing = null,
            onDismiss = { showCreate = false },
            onSaved = {
                showCreate = false
                scope.launch { load(debounced) }
            },
        )
    }
}

@Composable
private fun CustomerFormSheet(
    model: AppViewModel,
    editing: Customer?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // These are seeded from editing only on first composition. A later change of editing does not
    // reset the fields.
    var name by remember { mutableStateOf(editing?.name.orEmpty()) }
    var phone by remember { mutableStateOf(editing?.phone.orEmpty()) }
    var email by remember { mutableStateOf(editing?.email.orEmpty()) }
    var comment by remember { mutableStateOf(editing?.comment.orEmpty()) }
    var submitting by remember { mutableStateOf(false) }
    // Only the name is required; every other field may stay blank.
    val valid = name.isNotBlank()

    TazaBottomSheet(title = "Новый клиент", onDismiss = onDismiss) {
        Text(
            "Имя обязательно",
            color = TazaColors.Muted,
            style = MaterialTheme.typography.bodySmall,
        )
        TazaTextField(value = name, onValueChange = { name = it }, label = "Имя")
        TazaTextField(value = phone, onValueChange = { phone = it }, label = "Телефон")
        TazaTextField(value = email, onValueChange = { email = it }, label = "Email", keyboardType = KeyboardType.Email)
        TazaTextField(value = comment, onValueChange = { comment = it }, label = "Комментарий", singleLine = false, minLines = 2)
        Spacer(Modifier.size(Spacing.s))
        PrimaryButton(
            label = "Создать",
            loading = submitting,
            enabled = valid,
            onClick = {
                submitting = true
                model.repository.createCustomer(
                    CreateCustomerRequest(
                        name = name.trim(),
                        phone = phone.trim().ifEmpty { null },
                        email = email.trim().ifEmpty { null },
                        comment = comment.trim().ifEmpty { null },
                    )
                ).fold(
                    onSuccess = { submitting = false; onSaved() },
                    onFailure = { submitting = false },
                )
            },
        )
    }
}
