package kz.seltetia.android.feature.ops

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.ListRow
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmpty
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.network.Customer

// Failures to start the dialer are ignored.
private fun callCustomer(context: Context, phone: String) {
    // Any exception from starting the call intent is swallowed, so a missing dialer leaves the
    // screen unchanged with no message.
    runCatching { context.startActivity(TazaPhone.callIntent(phone)) }
}

@Composable
private fun CustomerVisitsSection(
    scope: CoroutineScope,
    model: AppViewModel,
    customerId: String,
    visitsState: MutableState<Loadable<List<CustomerVisit>>>,
) {
    // The retry lambda is remembered per scope, model and customer, so recomposition keeps the
    // same instance and a new customer gets a fresh one.
    val reload = remember(scope, model, customerId) { { loadVisits(scope, model, customerId, visitsState) } }
    TazaSectionHeader(title = "Визиты", icon = TazaIcons.history)
    LoadableContent(
        state = visitsLoadable(visitsState),
        onRetry = reload,
    ) { list ->
        if (list.isEmpty()) {
            TazaEmpty(text = "Визитов пока нет")
        } else {
            TazaCard {
                list.forEachIndexed { index, visit ->
                    ListRow(title = visit.title, subtitle = visit.subtitle, leadingIcon = TazaIcons.history, trailingTitle = visit.amount, trailingSubtitle = visit.date, showChevron = false, onClick = null)
                    // A divider goes only between rows, never after the last, so a one-visit list
                    // shows no divider.
                    if (index != list.lastIndex) TazaDivider()
                }
            }
        }
    }
}

private fun loadVisits(scope: CoroutineScope, model: AppViewModel, customerId: String, visits: MutableState<Loadable<List<CustomerVisit>>>) {
    // Loading runs in the caller's scope and is cancelled with it.
    scope.launch { loadCustomerVisits(model, customerId, visits) }
}

@Composable
private fun CustomerActions(customer: Customer, state: MutableState<Boolean>,archiveDialog: MutableState<Boolean>,) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.base),
        horizontalAlignment = Alignment.Start,
    ) {
        TazaSecondaryButton(
            text = "Изменить",
            onClick = remember { { setEditSheetOpen(state, true) } },
            tint = TazaTone.Accent,
            fillMaxWidth = true,
        )
        TazaSecondaryButton(
            text = if (customer.isActive) "Убрать в архив" else "Вернуть из архива",
            onClick = remember { { setArchiveDialogOpen(archiveDialog, true) } },
            tint = if (customer.isActive) TazaTone.Danger else TazaTone.Neutral,
            fillMaxWidth = true,
        )
    }
}

private fun archiveCustomer(scope: CoroutineScope, state: MutableState<Boolean>,model: AppViewModel,customerId: String,snackbar: MutableState<SnackbarHostState>,busy: MutableState<Boolean>,) {
    // The edit sheet is closed before the archive call starts, so it is already gone when the
    // result arrives.
    setEditSheetOpen(state, false)
    scope.launch { archiveCustomerAction(model, customerId, snackbar, busy) }
}

private fun toggleArchive(scope: CoroutineScope, model: AppViewModel,customer: Customer,customerId: String,busy: MutableState<Boolean>,snackbar: MutableState<SnackbarHostState>,) {
    scope.launch { toggleCustomerArchive(model, customer, customerId, busy, snackbar) }
}
