/*
 * Shows the orders of one business day and drives every action through AppViewModel. load() first
 * tries to send pending queued orders, then fetches the first server page, passes it to
 * reconcileQueue and shows it. If the fetch fails with a message from model.handle, load shows the
 * device's cached copy of the day and an offline notice instead. Status changes go through move(),
 * which posts to the backend and reloads the day. Payment opens PaymentSheet; reverting a payment
 * and deleting a queued order both ask first through TazaConfirmDialog. The unsent rows are read
 * again after each load and whenever the sync counts change.
 */
package kz.seltetia.android.feature.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.PlateText
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFilterRow
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaToggleRow
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.QueueState
import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.model.TazaWhatsApp
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.FeedOrder
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.OrderStatus
import kz.seltetia.android.core.network.OrderStatusBody
import kz.seltetia.android.core.network.PaymentMethod
import kz.seltetia.android.core.network.PaymentSplit
import kz.seltetia.android.core.persistence.QueuedOrderRecord
import kz.seltetia.android.feature.finance.DayPickerRow

/**
 * Лента заказов за рабочий день: заказы с сервера (офлайн — из кэша на устройстве) и ещё не
 * отправленные из очереди; статусы, оплата, «машина готова» в WhatsApp.
 */
@Composable
fun FeedScreen(model: AppViewModel) {
    // This scope is cancelled when the screen leaves composition, and any status post, retry or
    // page request still running is cancelled with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The day starts at model.businessToday. Changing it restarts the load effect below.
    var day by remember { mutableStateOf(model.businessToday) }
    var showDeleted by remember { mutableStateOf(false) }
    // Idle until the first load. state is held as a MutableState object and read through .value
    // inside load, move and the list.
    val state = remember { mutableStateOf<Loadable<List<FeedOrder>>>(Loadable.Idle) }
    // A null cursor hides "Показать ещё". It is null both when the server has no more pages and
    // when the list comes from the cache.
    var nextCursor by remember { mutableStateOf<String?>(null) }
    // Set when the server could not be reached and the list comes from the device's cache.
    var offlineNote by remember { mutableStateOf<String?>(null) }
    var queued by remember { mutableStateOf<List<QueuedOrderRecord>>(emptyList()) }
    // The id of the order whose status request is running. Only that card's buttons are disabled
    // and show progress. A second request started meanwhile takes over the slot.
    var busyId by remember { mutableStateOf<String?>(null) }
    // Each of paying, reverting and deleting opens its sheet or dialog below while it is non-null.
    var paying by remember { mutableStateOf<FeedOrder?>(null) }
    var reverting by remember { mutableStateOf<FeedOrder?>(null) }
    var deleting by remember { mutableStateOf<QueuedOrderRecord?>(null) }

    suspend fun load() {
        // The spinner appears only when nothing is shown yet. A pull-to-refresh keeps the current
        // list visible while the new one loads.
        if (state.value.valueOrNull == null) state.value = Loadable.Loading
        // A failed send of pending orders is ignored, so the feed still loads.
        runCatching { model.syncPending() }
        try {
            val page = model.refreshFeedPage(day, showDeleted)
            model.reconcileQueue(page.items)
            state.value = Loadable.Loaded(page.items)
            nextCursor = page.nextCursor
            offlineNote = null
        } catch (e: Throwable) {
            // When handle returns null, load stops here. State, cursor, note and the queued rows
            // all keep their previous values.
            val message = model.handle(e) ?: return
            // The cached day replaces the list. The cursor is cleared because the cache cannot be
            // paged.
            state.value = Loadable.Loaded(model.cachedFeed(day))
            nextCursor = null
            offlineNote = message
        }
        // This runs after both the server path and the cache path, so the unsent rows match the
        // day on screen.
        queued = model.queuedOrders(day)
    }

    // One status step through the backend, then the day is read again.
    fun move(order: FeedOrder, body: OrderStatusBody) {
        // busyId is set before the coroutine starts, so the buttons are disabled on the same frame
        // as the tap.
        busyId = order.id
        scope.launch {
            try {
                // The response is not used. The load() that follows reads the new status from the
                // server.
                model.api.post<OrderStatusBody, MutationResponse>("/orders/${order.id}/status", body)
                load()
            } catch (e: Throwable) {
                // On failure the error is reported and the list is not reloaded, so the card keeps
                // its old status.
                model.report(e)
            } finally {
                // busyId is cleared whether the post and reload succeed or fail.
                busyId = null
            }
        }
    }

    // A change of day or of showDeleted cancels the running load and starts a new one. Setting
    // Loading first keeps the old day's orders from showing under the new date.
    LaunchedEffect(day, showDeleted) {
        state.value = Loadable.Loading
        load()
    }
    // The queue changes as the sync runs; its rows follow the counts.
    LaunchedEffect(model.pendingCount, model.needsFixCount) { queued = model.queuedOrders(day) }

    // onRefresh runs the full load, so the pull indicator stays until the server fetch or the
    // cache fallback finishes. The day picker in the header ignores dates after
    // model.businessToday.
    TazaScreen(
        title = "Лента",
        onRefresh = { load() },
        header = {
            DayPickerRow("День", day) { if (!it.isAfter(model.businessToday)) day = it }
        },
    ) {
        // The offline notice is the first list item, above the unsent orders.
        offlineNote?.let { note ->
            item { TazaNotice("$note Показано сохранённое на устройстве.", TazaIcons.wifiOff, TazaTone.Warning) }
        }
        // Unsent orders get their own card above the server list. Each row can be retried or
        // deleted.
        if (queued.isNotEmpty()) {
            item {
                TazaCard {
                    TazaSectionHeader("Не отправлены", subtitle = "Уйдут на сервер, как только будет связь", icon = TazaIcons.sync)
                    queued.forEach { record ->
                        QueuedRow(
                            record = record,
                            // The resent order joins the day's list once accepted: the day is read again.
                            onRetry = { scope.launch { model.retry(record); load() } },
                            onDelete = { deleting = record },
                        )
                    }
                }
            }
        }
        // LoadableContent's retry runs the same full load as pull-to-refresh.
        item {
            LoadableContent(state.value, onRetry = { scope.launch { load() } }) { orders ->
                if (orders.isEmpty() && queued.isEmpty()) {
                    // The empty state appears only when both the server list and the unsent queue
                    // are empty.
                    TazaEmptyState("Машин за этот день нет", icon = TazaIcons.car)
                }
                // Moving to PAID opens PaymentSheet so that a payment method is chosen. Any other
                // next status is posted at once with its raw value. "Машина готова" builds a
                // WhatsApp text that includes the review link only when model.reviewsEnabled. The
                // WhatsApp and call intents run inside runCatching, so a device with no app to
                // handle them does not crash, and both do nothing without a phone number.
                orders.forEach { order ->
                    OrderCard(
                        order = order,
                        model = model,
                        busy = busyId == order.id,
                        onNext = { next ->
                            if (next == OrderStatus.PAID) paying = order else move(order, OrderStatusBody(next.raw))
                        },
                        onRevert = { reverting = order },
                        onReady = {
                            val text = TazaWhatsApp.readyMessage(
                                brand = order.brand,
                                plate = order.plate,
                                washName = model.tenantName,
                                reviewUrl = order.reviewUrl.takeIf { model.reviewsEnabled },
                                employeeName = order.employeeName,
                                reviewsUrl = model.reviewsUrl,
                            )
                            order.customerPhone?.let { runCatching { context.startActivity(TazaPhone.whatsAppIntent(it, text)) } }
                        },
                        onCall = { order.customerPhone?.let { runCatching { context.startActivity(TazaPhone.callIntent(it)) } } },
                    )
                }
                // The button appears only while the server reports a further page.
                if (nextCursor != null) {
                    TazaSecondaryButton("Показать ещё", {
                        // The cursor is copied on tap, so the request uses the page boundary that
                        // was on screen then.
                        val cursor = nextCursor
                        scope.launch {
                            try {
                                val page = model.refreshFeedPage(day, showDeleted, cursor)
                                // The new page is appended to the orders shown in this render.
                                // With 20 shown and 20 more loaded, the list holds 40.
                                // reconcileQueue and the queue read are not repeated for extra
                                // pages.
                                state.value = Loadable.Loaded(orders + page.items)
                                nextCursor = page.nextCursor
                            } catch (e: Throwable) {
                                // When paging fails the error is reported, and the list and cursor
                                // stay as they were.
                                model.report(e)
                            }
                        }
                    }, fullWidth = true)
                }
                // Only owners see the toggle. Flipping it restarts the load effect with deleted
                // orders included.
                if (model.isOwner) {
                    TazaToggleRow("Показать удалённые", showDeleted, { showDeleted = it })
                }
            }
        }
    }

    // Confirming clears paying first, which closes the sheet. It then posts the PAID body built by
    // the sheet.
    paying?.let { order ->
        PaymentSheet(model, order, onDismiss = { paying = null }) { body ->
            paying = null
            move(order, body)
        }
    }
    // Confirming posts READY for a paid order. TazaConfirmDialog calls onConfirm and then
    // onDismiss, and both clear reverting.
    reverting?.let { order ->
        TazaConfirmDialog(
            title = "Вернуть заказ в «${OrderStatus.READY.title}»?",
            message = "Оплата ${MoneyText.format(order.total)} снимется, заказ снова будет ждать оплаты.",
            confirmLabel = "Вернуть",
            onConfirm = {
                reverting = null
                move(order, OrderStatusBody(OrderStatus.READY.raw))
            },
            onDismiss = { reverting = null },
        )
    }
    // The message joins the plate, when there is one, and the formatted total with " · ". After
    // the delete the unsent rows are read again, so the row disappears.
    deleting?.let { record ->
        TazaConfirmDialog(
            title = "Удалить неотправленный заказ?",
            message = listOfNotNull(record.plate, MoneyText.format(record.total)).joinToString(" · ") +
                ". Он есть только на этом устройстве и пропадёт насовсем.",
            confirmLabel = "Удалить",
            onConfirm = {
                deleting = null
                scope.launch { model.deleteQueuedOrder(record); queued = model.queuedOrders(day) }
            },
            onDismiss = { deleting = null },
        )
    }
}

/**
 * One order card: plate, brand and class, time and employee, total, services, status pills, then
 * the status action buttons and the contact buttons.
 */
@Composable
private fun OrderCard(
    order: FeedOrder,
    model: AppViewModel,
    busy: Boolean,
    onNext: (OrderStatus) -> Unit,
    onRevert: () -> Unit,
    onReady: () -> Unit,
    onCall: () -> Unit,
) {
    val status = order.orderStatus
    // A deleted order shows an "Удалён" pill in the danger tone and none of the action or contact
    // buttons.
    val deleted = order.deletedAt != null
    TazaCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
            PlateText(order.plate, MaterialTheme.typography.bodyMedium)
            Column(Modifier.weight(1f)) {
                // Brand and class are joined when present. When both are null, "—" is shown.
                Text(
                    listOfNotNull(order.brand, order.className).joinToString(" · ").ifEmpty { "—" },
                    style = MaterialTheme.typography.bodyMedium,
                    color = Theme.colors.ink,
                )
                // When no employee is assigned, the line shows "мойщик не выбран" after the time.
                Text(
                    listOfNotNull(BusinessDate.time(order.performedAt), order.employeeName ?: "мойщик не выбран").joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = Theme.colors.inkSoft,
                )
            }
            MoneyValue(order.total)
        }
        if (order.serviceNames.isNotEmpty()) {
            Text(order.serviceNames.joinToString(", "), style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
            // The pill tone is danger for a deleted order, neutral once paid, and accent for every
            // other status.
            StatusPill(if (deleted) "Удалён" else status.title, if (deleted) TazaTone.Danger else if (status == OrderStatus.PAID) TazaTone.Neutral else TazaTone.Accent)
            // The name of the wash's own payment method comes first, then the title of a known
            // method. When both are null, no payment text is drawn.
            val paid = order.paymentMethodName ?: order.payment?.title
            if (paid != null) Text(paid, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
            if (order.isRewash) StatusPill("перемойка", TazaTone.Warning)
        }
        order.comment?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint) }
        // Status actions need write access and are never shown on deleted orders.
        if (!deleted && model.canWrite) {
            val next = status.next
            val title = status.nextActionTitle
            // A status with no next step or no action title gets no primary button, so the last
            // status shows none.
            if (next != null && title != null) {
                TazaPrimaryButton(title, { onNext(next) }, enabled = !busy, loading = busy)
            }
            // Whether revert is allowed comes from the status and from whether the user is the
            // owner.
            if (status.canRevert(model.isOwner)) {
                TazaSecondaryButton("Вернуть оплату", onRevert, tone = TazaTone.Danger, enabled = !busy, fullWidth = true)
            }
        }
        // The contact row needs only a phone number and an order that is not deleted; write access
        // is not required.
        if (!deleted && order.customerPhone != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                // The WhatsApp button appears only once the status has reached READY, as
                // OrderStatus.reaches decides.
                if (status.reaches(OrderStatus.READY)) {
                    TazaSecondaryButton("Машина готова", onReady, Modifier.weight(1f), tone = TazaTone.Accent, icon = TazaIcons.message)
                }
                TazaSecondaryButton("Позвонить", onCall, Modifier.weight(1f), icon = TazaIcons.phone)
            }
        }
    }
}

@Composable
private fun QueuedRow(record: QueuedOrderRecord, onRetry: () -> Unit, onDelete: () -> Unit) {
    // The stored raw state is parsed with QueueState.from. Any value that is not SYNCING or FAILED
    // gets the "Ждёт отправки" label.
    val state = QueueState.from(record.stateRaw)
    Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
            PlateText(record.plate, MaterialTheme.typography.bodyMedium)
            Text(
                when (state) {
                    QueueState.SYNCING -> "Отправляется…"
                    // A failed order with nextRetryAt set will be retried later. Without it, the
                    // server rejected the order.
                    QueueState.FAILED -> if (record.nextRetryAt != null) "Повторим позже" else "Сервер не принял"
                    else -> "Ждёт отправки"
                },
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = if (state == QueueState.FAILED) Theme.colors.danger else Theme.colors.inkSoft,
            )
            MoneyValue(record.total)
        }
        record.lastError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft) }
        // An order that is being sent shows no buttons, so it cannot be retried or deleted during
        // the send.
        if (state != QueueState.SYNCING) {
            Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                // Only failed orders offer a manual resend. Every order that is not being sent can
                // be deleted.
                if (state == QueueState.FAILED) TazaSecondaryButton("Отправить снова", onRetry, Modifier.weight(1f), tone = TazaTone.Accent)
                TazaSecondaryButton("Удалить", onDelete, Modifier.weight(1f), tone = TazaTone.Danger)
            }
        }
    }
}

/** Payment on «Принять оплату»: one method (a known one or the wash's own), or split by amounts. */
@Composable
private fun PaymentSheet(model: AppViewModel, order: FeedOrder, onDismiss: () -> Unit, onConfirm: (OrderStatusBody) -> Unit) {
    // Only active methods from the catalog are offered, and none when the catalog is null. The
    // first choice is the order's own method id, then its known payment, then cash.
    val custom = model.catalog?.paymentMethods.orEmpty().filter { it.isActive }
    // "cash" / "kaspi" / "card", an own method's id, or "split".
    var choice by remember { mutableStateOf(order.paymentMethodId ?: order.payment?.takeIf { it in PaymentMethod.known }?.raw ?: PaymentMethod.CASH.raw) }
    // The split amounts live in remember, so they survive a switch to another method and back
    // while the sheet stays open.
    var cash by remember { mutableStateOf("") }
    var kaspi by remember { mutableStateOf("") }
    var card by remember { mutableStateOf("") }
    // A field that parseMoney turns into null counts as 0. With a total of 10000, cash "6000",
    // kaspi "4000" and card "", the sum is 6000 + 4000 + 0 = 10000.
    val split = PaymentSplit(parseMoney(cash) ?: 0, parseMoney(kaspi) ?: 0, parseMoney(card) ?: 0)
    // The parts must add up exactly to the total. Any shortfall or excess keeps the button
    // disabled.
    val splitOk = split.cash + split.kaspi + split.card == order.total
    TazaSheet(
        title = "Оплата ${MoneyText.format(order.total)}",
        onDismiss = onDismiss,
        onPrimary = {
            val own = custom.firstOrNull { it.id == choice }
            onConfirm(
                when {
                    // "split" is checked first and sends the three amounts as payments.
                    choice == "split" -> OrderStatusBody(OrderStatus.PAID.raw, payments = split)
                    // A chosen id that matches one of the wash's active own methods is sent as
                    // OTHER with that method's id. Any other choice is sent as a known method's
                    // raw value.
                    own != null -> OrderStatusBody(OrderStatus.PAID.raw, paymentMethod = PaymentMethod.OTHER.raw, paymentMethodId = own.id)
                    else -> OrderStatusBody(OrderStatus.PAID.raw, paymentMethod = choice)
                },
            )
        },
        primaryLabel = "Оплачено",
        primaryEnabled = choice != "split" || splitOk,
    ) {
        TazaCard {
            // The options are the known methods, then the active own methods keyed by id, then the
            // split option.
            TazaFilterRow(
                PaymentMethod.known.map { it.raw to it.title } + custom.map { it.id to it.name } + ("split" to "Разделить"),
                choice,
            ) { choice = it }
            if (choice == "split") {
                TazaFormField("Наличные") { TazaTextField(cash, { cash = it }, placeholder = "0", keyboardType = KeyboardType.Number) }
                TazaFormField("Kaspi") { TazaTextField(kaspi, { kaspi = it }, placeholder = "0", keyboardType = KeyboardType.Number) }
                TazaFormField("Карта") { TazaTextField(card, { card = it }, placeholder = "0", keyboardType = KeyboardType.Number) }
                // The warning stays visible while the parts do not add up to the order total.
                if (!splitOk) {
                    Text(
                        "Сумма частей должна быть ${MoneyText.format(order.total)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Theme.colors.warning,
                    )
                }
            }
        }
    }
}
