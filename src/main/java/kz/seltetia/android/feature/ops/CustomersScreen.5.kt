package kz.seltetia.android.feature.ops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.network.Customer
import kz.seltetia.android.core.network.CustomerListResponse
import kz.seltetia.android.core.network.CustomerVisit

private fun onCreateCustomerConfirmed(
    scope: CoroutineScope,
    createSheetVisible: MutableState<Boolean>,
    input: String,
    model: AppViewModel,
    resultState: MutableState<Boolean>
) {
    // The sheet is hidden before the request starts, so a failed create does not keep the form
    // open.
    setCreateSheetVisible(createSheetVisible, false)
    scope.launch { createCustomer(input = input, model = model, resultState = resultState) }
}



// Shows the formatted phone unless the name already contains its last seven digits.
private fun phoneSubtitle(customer: Customer): String? {
    val raw = customer.phone ?: return null
    val digits = TazaPhone.digits(raw)
    // A phone with no digits gives no subtitle instead of a blank formatted string.
    if (digits.isEmpty()) return null
    val phoneFromName = customer.name.filter { it.isDigit() }
    // Compares only the last seven digits, so "Иван 7771234567" hides the phone +7 777 123 4567
    // because its tail "1234567" appears in the name.
    val tail = digits.takeLast(7)
    if (phoneFromName.contains(tail)) return null
    return TazaPhone.format(raw)
}

@Composable
fun CustomerDetailScreen(
    model: AppViewModel,
    customerId: String,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val customerState = remember { mutableStateOf<Customer?>(null) }
    val visits = remember {
        mutableStateOf<Loadable<List<CustomerVisit>>>(Loadable.Idle)
    }
    val showEditSheet = remember { mutableStateOf(false) }
    val showArchiveDialog = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf<String?>(null) }

    // Keyed on customerId, so opening another customer cancels this load and starts a fresh one;
    // re-entry with the same id does not rerun it.
    LaunchedEffect(customerId) {
        // Reuses the last "customers" list response when it holds this id, so the header can show
        // without waiting on the network; the cast yields null when nothing was cached.
        val cached = (model.cachedResponse("customers") as CustomerListResponse?)
            ?.items
            ?.find { it.id == customerId }
        setCustomer(customerState, cached)
        // Only a cache miss triggers a reload; a cached entry is shown as is, even if it is stale.
        if (customerOf(customerState) == null) {
            reloadCustomer(model, customerId, customerState, actionError)
        }
        // Visits are loaded on every run regardless of whether the customer came from the cache or
        // the network.
        loadVisits(model, customerId, visits)
    }

    val customer = customerOf(customerState)
    TazaScreen(
        title = customer?.name ?: "Клиент",
        onBack = onBack,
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

    // The edit sheet and archive dialog need a loaded customer; while it is null their visibility
    // flags have no effect.
    if (isFormSheetVisible(showEditSheet) && customer != null) {
        CustomerFormSheet(
            model = model,
            customer = customer,
            onDismiss = { setFormSheetVisible(showEditSheet, false) },
            onSave = { onCustomerFormSaved(scope, showEditSheet, model, customerId, customerState, actionError) },
        )
    }

    if (isArchiveDialogVisible(showArchiveDialog) && customer != null) {
        TazaConfirmDialog(
            title = if (customer.isActive) "Убрать клиента в архив?" else "Вернуть клиента из архива?",
            message = "Визиты и история остаются. Архивный клиент просто не предлагается на приёме.",
            confirmText = if (customer.isActive) "В архив" else "Вернуть",
            onDismiss = { setArchiveDialogVisible(showArchiveDialog, false) },
            onConfirm = { onArchiveConfirmed(scope, model, customer, customerId, customerState, actionError) },
        )
    }
}
