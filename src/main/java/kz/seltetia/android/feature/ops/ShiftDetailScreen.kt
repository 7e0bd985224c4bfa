/*
 * Shows one shift in full: a header with its date, a summary, who worked, what each person earned,
 * the cash check and the cars, plus delete, payout and debt-repay actions. The detail lives in one
 * MutableState seeded from the model's cache under "shift/<id>", refreshed when the screen opens
 * and again after a payout or repayment finishes. The earnings card only reports taps through
 * callbacks; the screen stores the tapped item in a nullable state, and a non-null value opens the
 * matching sheet until dismissal clears it. Delete and payout work runs in launched effects that
 * report errors and the busy flag back through lambdas.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.PlateText
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.cars
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.ShiftDetail
import kz.seltetia.android.core.network.ShiftEarning
import kz.seltetia.android.core.network.ShiftReconciliation
import kz.seltetia.android.core.network.Trace
import kz.seltetia.android.feature.finance.EmployeeMoneySheet
import kz.seltetia.android.feature.finance.TraceSheet

// An error replaces the screen only when nothing was shown yet; otherwise it goes to the banner.
internal suspend fun load(model: AppViewModel, shiftId: String, key: String, holder: MutableState<Loadable<ShiftDetail>>) {
    // Delegating to the caller's holder means every assignment below lands in state that the
    // caller's composition observes.
    var state by holder
    // A spinner replaces content only on a first load; a refresh over shown data keeps the old
    // detail visible until the new one arrives.
    if (state.valueOrNull == null) state = Loadable.Loading
    try {
        val api = model.api
        val json = api.json
        // Plain GET with no query parameters and no body; the text is decoded with the API's own
        // Json configuration.
        val body = api.sendText(HttpMethod.Get, "/shifts/$shiftId", emptyMap(), null)
        val detail = json.decodeFromString(ShiftDetail.serializer(), body)
        // Stored under the same key that ShiftDetailScreen passes to model.primed, before the
        // state is published.
        model.cacheResponse(key, detail)
        state = Loadable.Loaded(detail)
    } catch (e: Throwable) {
        // When handle yields null or an empty message, the function returns without touching the
        // state or the banner.
        val message = model.handle(e)?.takeIf { it.isNotEmpty() } ?: return
        // For example, a failed first load turns Loading into Failed(message), while a failed
        // refresh keeps the Loaded detail and shows a warning banner.
        if (state.valueOrNull == null) state = Loadable.Failed(message)
        else model.show(message, BannerTone.WARNING)
    }
}

/**
 * Composes the shift page and owns all of its sheet and dialog state; child composables only raise
 * callbacks into the state below.
 */
@Composable
fun ShiftDetailScreen(model: AppViewModel, shiftId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val key = "shift/$shiftId"
    // The seed is read once when this composable enters composition; later loads write into the
    // same holder.
    val stateHolder = remember { mutableStateOf(model.primed<ShiftDetail>(key, Loadable.Idle)) }
    var state by stateHolder
    // Non-null while a trace sheet is open; set by tapping an earning that carries a trace.
    var trace by remember { mutableStateOf<Trace?>(null) }
    // The earning whose debt is being repaid; non-null opens the repay-only money sheet.
    var tappedHuman by remember { mutableStateOf<ShiftEarning?>(null) }
    // The earning being paid out; non-null opens ShiftPayoutSheet.
    var paying by remember { mutableStateOf<ShiftEarning?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // True from confirm until the delete effect reports back, disabling the delete button
    // meanwhile.
    var deleting by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf<String?>(null) }

    // This local load shadows the top-level one and passes the same holder, so whatever it
    // produces reaches state.
    suspend fun load() = ShiftDetailLoadEffect(model, shiftId, key, stateHolder)

    // Keyed on shiftId: runs on first composition and is cancelled and restarted if the id
    // changes.
    LaunchedEffect(shiftId) { load() }

    // Falls back to a bare title while nothing is loaded, and to the same word when templateName
    // is null.
    TazaScreen(
        title = (state.valueOrNull?.let { "${it.templateName ?: "Смена"} · ${BusinessDate.long(it.businessDate)}" } ?: "Смена"),
        onBack = onBack, onRefresh = { load() },
    ) {
        item {
            // The body runs only when the state holds a shift, which is passed in as shift.
            LoadableContent(state, onRetry = { scope.launch { load() } }) { shift ->
                val meta = listOfNotNull(
                    if (shift.openedByName != null) "Открыл ${shift.openedByName} в ${BusinessDate.time(shift.openedAt)}" else "Открыта в ${BusinessDate.time(shift.openedAt)}",
                    shift.closedAt?.let { "закрыта в ${BusinessDate.time(it)}" } ?: "идёт",
                    if (shift.autoClosed) "закрыта автоматически" else null,
                    shift.plannedHours?.let { "по плану ${it.hours}" },
                )
                // Shown above the summary card whenever the shift still waits for an administrator
                // to check the till.
                if (shift.awaitingReconciliation) {
                    TazaNotice(
                        "Касса не сверена — Смена закрыта автоматически — ждём сверки администратора",
                        icon = TazaIcons.warning, tone = TazaTone.Warning,
                    )
                }

                // meta joins only the non-null parts, e.g. opener and open time, close time or
                // "идёт", then the auto-close and plan notes only when they apply.
                TazaCard {
                    Text(meta.joinToString(" · "), style = MaterialTheme.typography.bodyMedium, color = Theme.colors.inkSoft)
                    TazaDivider()
                    TazaLabeledRow("Машин", shift.orderCount.toString(), emphasized = true)
                    // The unpaid count appears only when positive.
                    if (shift.pendingCount > 0)
                        Text("ещё не оплачено: ${shift.pendingCount}", style = MaterialTheme.typography.bodySmall, color = Theme.colors.warning)
                    shift.revenue?.let {
                        MoneyRow("Выручка смены", it, emphasized = true)
                    }
                    // When byPayment is null, the cash/Kaspi/card split and the per-method rows
                    // are all hidden.
                    shift.byPayment?.let { payments ->
                        TazaDivider()
                        MoneyRow("Наличные", payments.cash)
                        MoneyRow("Kaspi", payments.kaspi)
                        MoneyRow("Карта", payments.card)
                        // Per-method rows are labelled as revenue rather than till money, and an
                        // absent list adds no rows.
                        shift.byMethod.orEmpty().forEach { MoneyRow(it.name, it.amount, subtitle = "выручка, не касса") }
                    }
                }

                TazaCard {
                    TazaSectionHeader("Кто на смене", icon = TazaIcons.people)
                    PeoplePills(shift.members)
                }

                // The whole earnings card is skipped when nothing was accrued; paying needs both
                // finance visibility and write access.
                if (shift.earnings.isNotEmpty())
                    ShiftEarningsCard(
                        earnings = shift.earnings,
                        canPay = model.seesFinance && model.canWrite,
                        onTrace = { trace = it },
                        onPay = { paying = it },
                        onRepay = { tappedHuman = it },
                    )

                shift.reconciliation?.let { ReconciliationCard(it) }

                TazaCard {
                    TazaSectionHeader("Машины смены", icon = TazaIcons.car)
                    // With no orders the empty state shows and the loop below draws nothing.
                    if (shift.orders.isEmpty()) {
                        TazaEmptyState("В этой смене машин нет", TazaIcons.car)
                    }
                    shift.orders.forEachIndexed { i, order ->
                        if (i > 0) TazaDivider()
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                PlateText(order.plate, style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    listOfNotNull(BusinessDate.time(order.performedAt), order.employeeName, order.orderStatus.title).joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint,
                                )
                            }
                            // Orders without a total show no amount.
                            order.total?.let { MoneyValue(it) }
                        }
                    }
                }

                // Deletion is offered only when the server allows it for this shift and the user
                // can write.
                if (shift.canDelete && model.canWrite) {
                    deleteError?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
                    TazaSecondaryButton(
                        "Удалить смену",
                        onClick = { confirmDelete = true },
                        tone = TazaTone.Danger,
                        enabled = !deleting,
                        fullWidth = true,
                    )
                }
            }
        }
    }

    // onConfirm sets the busy flag and clears the old error before launching, so the button
    // disables at once; the effect gets setters for both.
    if (confirmDelete) {
        TazaConfirmDialog(
            title = "Удалить смену",
            message = "Удалить эту смену полностью? В ней нет ни машин, ни выплат — вернуть её будет нельзя",
            confirmLabel = "Удалить смену",
            onConfirm = {
                deleting = true; deleteError = null
                scope.launch { ShiftDetailDeleteEffect(model, shiftId, onBack, { deleteError = it }) { deleting = it } }
            },
            onDismiss = { confirmDelete = false },
        )
    }

    // Dismissing the trace sheet clears trace, which closes it.
    trace?.let { found -> TraceSheet(found) { trace = null } }
    // Opens the money sheet limited to repayment, with a null month balance passed as 0; on
    // success it closes and reloads the shift.
    tappedHuman?.let { earning ->
        EmployeeMoneySheet(
            model = model, employeeId = earning.employeeId,
            name = earning.name, payout = earning.monthBalance ?: 0L,
            repayOnly = true, onDismiss = { tappedHuman = null },
            onDone = {
                tappedHuman = null
                scope.launch { load() }
            },
        )
    }
    // After a payout, the sheet closes and the shift reloads so paid and payable amounts are
    // fresh.
    paying?.let { me ->
        ShiftPayoutSheet(model = model, shiftId = shiftId, earning = me, onDismiss = { paying = null }) {
            paying = null
            scope.launch { load() }
        }
    }
}

/**
 * Draws one row per earning and holds no state; the text column opens the trace only when the
 * earning has one.
 */
@Composable
private fun ShiftEarningsCard(
    earnings: List<ShiftEarning>,
    canPay: Boolean,
    onTrace: (Trace) -> Unit,
    onPay: (ShiftEarning) -> Unit,
    onRepay: (ShiftEarning) -> Unit,
) {
    TazaCard {
        TazaSectionHeader("Начислено за смену", icon = TazaIcons.money)
        // me is the current earning; rows are split by dividers as in the orders list.
        earnings.forEachIndexed { i, me ->
            if (i > 0) TazaDivider()
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f).clickable(enabled = me.trace != null) { me.trace?.let(onTrace) },
                    verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                        Text(me.name, modifier = Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold), color = Theme.colors.ink)
                        // Marks people whose pay is due after the shift.
                        if (me.paysAfterShift) StatusPill("после смены")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MoneyValue(me.accrued, color = Theme.colors.inkSoft, fontWeight = FontWeight.Medium)
                        // The car count shows only for people who take cars and only when they did
                        // at least one.
                        if (me.takesCars && me.orderCount > 0)
                            Text(" · ${cars(me.orderCount)}", style = MaterialTheme.typography.bodyMedium, color = Theme.colors.inkFaint)
                    }
                    // Paid, advance and debt lines each appear only when their amount is above
                    // zero.
                    if (me.paidOut > 0) StatusPill("выдано ${MoneyText.format(me.paidOut)}")
                    if (me.advanceCovered > 0) Text("учтён аванс ${MoneyText.format(me.advanceCovered)}", style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint)
                    if (me.debt > 0) Text("долг ${MoneyText.format(me.debt)}", style = MaterialTheme.typography.bodySmall, color = Theme.colors.danger)
                }
                // At most one action per row: payable above zero offers a payout; otherwise a
                // positive debt offers repayment. Example: payable 0 and debt 500 shows "Закрыть
                // долг"; both 0 shows no button.
                if (canPay && me.payable > 0)
                    TazaPrimaryButton("Выдать ${MoneyText.format(me.payable)}", onClick = { onPay(me) }, compact = false, fullWidth = false)
                else if (canPay && me.debt > 0)
                    TazaSecondaryButton("Закрыть долг", tone = TazaTone.Danger, onClick = { onRepay(me) })
            }
        }
    }
}

/**
 * Asks how much to pay one person for the shift, prefilled with the full payable amount, and hands
 * the parsed sum to the payout effect.
 */
@Composable
private fun ShiftPayoutSheet(model: AppViewModel, shiftId: String, earning: ShiftEarning, onDismiss: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf(earning.payable.toString()) }
    var paying by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Parsed again on every recomposition; text that parseMoney rejects counts as 0, which
    // disables the primary button and drops the amount from its label.
    val value = parseMoney(amount) ?: 0L

    TazaSheet(
        title = "Выдать за смену: ${earning.name}",
        onDismiss = onDismiss,
        primaryLabel = if (value > 0) "Выдать ${MoneyText.format(value)}" else "Выдать",
        onPrimary = {
            if (value >= 1) {
                // Set before launching so the sheet shows loading at once; the effect reports
                // errors and resets the flag through the lambdas.
                paying = true
                scope.launch { ShiftPayoutEffect(model, shiftId, earning, value, onDone, { error = it }) { paying = it } }
            }
        },
        primaryEnabled = value >= 1,
        primaryLoading = paying,
    ) {
        TazaCard {
            // The form hint says the sum is deducted from the monthly salary like an advance.
            TazaFormField("Сумма, ₸", hint = "Вычтется из зарплаты за месяц, как аванс — дважды никто не получит") {
                TazaTextField(
                    value = amount, onValueChange = { amount = it }, placeholder = "0",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    textStyle = MaterialTheme.typography.titleMedium.money(),
                )
            }
        }
        // The latest payout error appears under the amount field.
        error?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
    }
}

/**
 * Shows expected against actual amounts for each payment channel, with the overall difference in
 * the header.
 */
@Composable
private fun ReconciliationCard(reconciliation: ShiftReconciliation) {
    TazaCard {
        // Zero shows as plain formatted 0 in ink; 1500 shows "+" plus the formatted 1500; -1500 is
        // negated and prefixed with a typographic minus. Any nonzero difference uses the danger
        // colour.
        TazaSectionHeader(
            "Сверка кассы", icon = TazaIcons.receipt,
            trailing = {
                val diff = reconciliation.diff
                Text(
                    if (diff == 0L) MoneyText.format(0L) else if (diff > 0) "+${MoneyText.format(diff)}" else "−${MoneyText.format(-diff)}",
                    style = MaterialTheme.typography.titleSmall.money(FontWeight.Bold),
                    color = if (diff == 0L) Theme.colors.ink else Theme.colors.danger,
                )
            },
        )
        // Header row with an empty label cell, so the column titles sit over the amounts.
        ReconciliationLine("", "Должно быть", "Фактически", header = true)
        // An actual amount not yet entered shows as an em dash.
        ReconciliationLine("Наличные", MoneyText.format(reconciliation.cashExpected), reconciliation.cashActual?.let(MoneyText::format) ?: "—")
        ReconciliationLine("Kaspi", MoneyText.format(reconciliation.kaspiExpected), reconciliation.kaspiActual?.let(MoneyText::format) ?: "—")
        ReconciliationLine("Карта", MoneyText.format(reconciliation.cardExpected), reconciliation.cardActual?.let(MoneyText::format) ?: "—")
        // The comment shows only when present and non-empty.
        reconciliation.comment?.takeIf { it.isNotEmpty() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
        }
    }
}

/**
 * Label takes the remaining width while both amounts sit in fixed 110dp right-aligned columns, so
 * figures line up across rows; header rows use the label style and the softer colour.
 */
@Composable
private fun ReconciliationLine(label: String, expected: String, actual: String, header: Boolean = false) {
    val style = if (header) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodyMedium.money(FontWeight.Medium)
    val color = if (header) Theme.colors.inkSoft else Theme.colors.ink
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = Theme.colors.inkSoft)
        Text(expected, modifier = Modifier.width(110.dp), style = style, color = color, textAlign = TextAlign.End)
        Text(actual, modifier = Modifier.width(110.dp), style = style, color = color, textAlign = TextAlign.End)
    }
}
