/*
 * Loads the shift snapshot, the owner's active templates and one day's shift windows into Compose
 * state, then draws either the running shift or a card for opening one. The state holders are
 * created in ShiftScreen and handed to the load, reload, open, close and auto-close helpers, so
 * each of them writes to the same values the UI reads. loadShifts keeps any data already shown:
 * only a first load shows a spinner or a full-screen error. syncReminders reads the loaded
 * snapshot and keeps at most one reminder alarm, which ShiftReminderReceiver turns into a
 * notification. ShiftCloseSheet collects counted amounts per payment method and works out the
 * difference live while the user types.
 */
package kz.seltetia.android.feature.ops

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.Routes
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIconButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaRow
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
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.CashByMethod
import kz.seltetia.android.core.network.CurrentShift
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.ShiftWindowsResponse
import kz.seltetia.android.core.network.ShiftsResponse
import kz.seltetia.android.core.notifications.TazaMessagingService

/**
 * The shift snapshot (`GET /shifts`), the owner's templates and the windows of [windowsDay]. The
 * spinner shows only on a first load; a later failure goes to the banner.
 */
internal suspend fun loadShifts(
    model: AppViewModel,
    state: MutableState<Loadable<ShiftsResponse>>,
    ownerTemplates: MutableState<List<ShiftTemplate>>,
    windowsDay: MutableState<LocalDate>,
    windows: MutableState<ShiftWindowsResponse?>,
) {
    // On a refresh the old snapshot stays visible instead of flashing back to a spinner.
    if (state.value.valueOrNull == null) state.value = Loadable.Loading
    try {
        // If this request throws, nothing below runs, so the templates, the windows and the shown
        // snapshot all stay as they were.
        val response = model.api.get<ShiftsResponse>("/shifts")
        // Templates and windows are fetched before Loaded is set. A failure in loadTemplates, or
        // any non-ApiError from loadWindows, lands in the catch, and the fetched snapshot is
        // dropped.
        if (model.isOwner) ownerTemplates.value = loadTemplates(model).items.filter { it.isActive }
        loadWindows(model, windowsDay, windows)
        state.value = Loadable.Loaded(response)
    } catch (e: Throwable) {
        // A null or empty message from handle ends the call without any change to state or banner.
        val message = model.handle(e)?.takeIf { it.isNotEmpty() } ?: return
        // Nothing shown yet gives the Failed state with its retry button. Otherwise the data stays
        // on screen and the message is shown as a warning banner.
        if (state.value.valueOrNull == null) state.value = Loadable.Failed(message) else model.show(message, BannerTone.WARNING)
    }
}

/** `GET /shifts/windows?date=`; a failed request leaves the block empty. */
internal suspend fun loadWindows(model: AppViewModel, windowsDay: MutableState<LocalDate>, windows: MutableState<ShiftWindowsResponse?>) {
    // Only ApiError is caught here; any other exception reaches the caller. A null result makes
    // WindowsCard show its empty state.
    windows.value = try {
        // The day is read from windowsDay at call time, so callers must set the new day before
        // calling.
        model.api.get<ShiftWindowsResponse>("/shifts/windows", mapOf("date" to BusinessDate.string(windowsDay.value)))
    } catch (e: ApiError) {
        null
    }
}

/**
 * Local reminders from the loaded snapshot: to close the current shift at the end of its template,
 * or, with no shift open, to open one at the next template start. A newer sync replaces the alarm.
 */
internal fun syncReminders(model: AppViewModel, context: Context, state: MutableState<Loadable<ShiftsResponse>>) {
    // Without a snapshot the function returns early and any alarm already scheduled is kept.
    val response = state.value.valueOrNull ?: return
    val alarms = context.getSystemService(AlarmManager::class.java) ?: return
    // The server's business date is used when it parses; otherwise the app's own business day.
    val today = BusinessDate.date(response.today) ?: model.businessToday
    val templates = response.templates.orEmpty()
    val now = Instant.now()
    val current = response.current
    // Either a close reminder for the running shift or an open reminder for the nearest upcoming
    // template start; null when neither can be built.
    val reminder: Pair<Instant, String>? = if (current != null) {
        // If the running shift's template is not in the list, the reminder is null and the old
        // alarm is only cancelled.
        templates.firstOrNull { it.id == current.templateId }?.let { template ->
            val day = current.businessDate?.let(BusinessDate::date) ?: today
            // Times are compared as strings: with start "20:00" and end "08:00", the end is not
            // after the start, so the reminder falls on the next day. Equal start and end also
            // roll over a day.
            val end = if (template.endsAt <= template.startsAt) day.plusDays(1) else day
            // take(5) keeps the hours and minutes, so "08:00:00" becomes "08:00". A null from
            // BusinessDate.at gives no reminder.
            BusinessDate.at(end, template.endsAt.take(5))?.let { it to "Пора закрыть смену «${template.name}»" }
        }
    } else {
        // Each template gives a start today and tomorrow; past ones are dropped and the earliest
        // remains. At 21:00 with a 09:00 template, today's 09:00 is past, so tomorrow's 09:00 is
        // chosen.
        templates.flatMap { template ->
            listOf(today, today.plusDays(1)).mapNotNull { day ->
                BusinessDate.at(day, template.startsAt.take(5))?.let { it to "Пора открыть смену «${template.name}»" }
            }
        }.filter { it.first.isAfter(now) }.minByOrNull { it.first }
    }
    // When there is no reminder the text extra is null; the intent is still built so it can be
    // cancelled.
    val intent = Intent(context, ShiftReminderReceiver::class.java).putExtra("text", reminder?.second)
    // The same receiver, the same request code 0 and no action make this the same PendingIntent on
    // every sync. FLAG_UPDATE_CURRENT swaps in the new text, so only one reminder alarm exists at
    // a time.
    val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // Cancelling first clears a stale alarm even when there is no new reminder, or when its time
    // has already passed.
    alarms.cancel(pending)
    // The future check matters for the close reminder, which is not filtered above.
    // AlarmManager.set delivers at or after the given time, not at an exact moment.
    if (reminder != null && reminder.first.isAfter(now)) alarms.set(AlarmManager.RTC_WAKEUP, reminder.first.toEpochMilli(), pending)
}

/** Shows the reminder that [syncReminders] scheduled; a tap opens the shift tab. */
class ShiftReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The text comes from the extra set in syncReminders and can be null.
        TazaMessagingService.notify(context, "Смена", intent.getStringExtra("text"), "shift")
    }
}

/** Today's shift; [onBack] is null on the staff tab, which has no back button. */
@Composable
fun ShiftScreen(model: AppViewModel, navController: NavHostController, onBack: (() -> Unit)?) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Starts Idle so that loadShifts shows the spinner on the first load.
    val state = remember { mutableStateOf<Loadable<ShiftsResponse>>(Loadable.Idle) }
    val ownerTemplates = remember { mutableStateOf<List<ShiftTemplate>>(emptyList()) }
    // The windows card starts on the business day; its arrows move this value.
    val windowsDay = remember { mutableStateOf(model.businessToday) }
    val windows = remember { mutableStateOf<ShiftWindowsResponse?>(null) }
    // Null means the user made no pick, so OpenShiftCard falls back to the suggested template or
    // the first one.
    val chosenTemplateId = remember { mutableStateOf<String?>(null) }
    // Disables the open button and shows its loading state while submitShiftOpen runs; it is
    // passed in so it can be cleared there.
    val busy = remember { mutableStateOf(false) }
    // Disables the auto-close toggle until setAutoClose finishes, which stops a second tap from
    // sending a competing request.
    val togglingAutoClose = remember { mutableStateOf(false) }
    // Any non-null value shows ShiftCloseSheet for that shift.
    var closing by remember { mutableStateOf<CurrentShift?>(null) }

    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { loadAndSyncReminders(model, state, ownerTemplates, windowsDay, windows, context) }

    TazaScreen(
        title = "Смена", onBack = onBack,
        onRefresh = { shiftScreenReload(model, state, ownerTemplates, windowsDay, windows) },
    ) {
        item {
            // The retry lambda is not suspending, so it starts the reload in the screen's scope.
            LoadableContent(state.value, onRetry = { scope.launch { loadAndReload(model, state, ownerTemplates, windowsDay, windows) } }) { response ->
                val current = response.current
                // A running shift shows its card, earnings and close button; with no shift open,
                // the open card is shown instead.
                if (current != null) {
                    TazaCard {
                        TazaSectionHeader(
                            current.templateName ?: "Смена идёт",
                            subtitle = "открыта в ${BusinessDate.time(current.openedAt)}", icon = TazaIcons.schedule,
                        )
                        if (current.members.isNotEmpty()) {
                            TazaDivider()
                            current.members.forEach { person ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(person.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = Theme.colors.ink)
                                    if (person.isAdmin) adminBadge()
                                }
                            }
                        }
                        // The expected amounts per method and their total appear only to users who
                        // see finance.
                        if (model.seesFinance) {
                            TazaDivider()
                            MoneyRow("Наличные", response.expected.cash)
                            MoneyRow("Kaspi", response.expected.kaspi)
                            MoneyRow("Карта", response.expected.card)
                            MoneyRow("Должно быть в кассе", response.expected.total, emphasized = true)
                        }
                        // Setting closing opens the close sheet drawn at the end of the screen.
                        if (model.canWrite) TazaPrimaryButton("Закрыть смену", onClick = { closing = current })
                        TazaSecondaryButton("Подробнее о смене", onClick = { navController.navigate(Routes.shift(current.id)) }, fullWidth = true)
                    }
                    if (response.earnings.isNotEmpty()) {
                        TazaCard {
                            TazaSectionHeader("Начислено за смену", icon = TazaIcons.money)
                            response.earnings.forEach { earning ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(earning.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = Theme.colors.ink)
                                    MoneyValue(earning.accrued)
                                }
                            }
                        }
                    }
                } else {
                    // busy is set before the coroutine starts, so the button is disabled at once
                    // and a second tap cannot open two shifts.
                    OpenShiftCard(model, response, chosenTemplateId, busy.value) { chosen ->
                        busy.value = true
                        scope.launch {
                            submitShiftOpen(model, response, chosen, ownerTemplates, chosenTemplateId, state, windowsDay, windows, context, busy)
                        }
                    }
                }

                // The day is stored before loading because loadWindows reads windowsDay itself.
                WindowsCard(model, windowsDay, windows.value, navController) { day ->
                    windowsDay.value = day
                    scope.launch { loadWindows(model, windowsDay, windows) }
                }

                TazaCard(Modifier.clickable { navController.navigate(Routes.SHIFT_PLAN) }) { shiftPlanRow() }

                if (response.history.isNotEmpty()) {
                    TazaCard {
                        TazaSectionHeader("История смен", icon = TazaIcons.history)
                        // The divider goes only between rows, never above the first one.
                        response.history.forEachIndexed { i, shift ->
                            if (i > 0) TazaDivider()
                            // A shift with no closedAt is still running: it is titled "Идёт" and
                            // has no difference line.
                            TazaRow(
                                title = shift.closedAt?.let { "Закрыта ${BusinessDate.dateTime(it)}" } ?: "Идёт",
                                subtitle = if (shift.closedAt != null) "${ShiftReconcile.DIFF}: ${ShiftReconcile.signed(shift.diff)}" else null,
                                chevron = true,
                                modifier = Modifier.clickable { navController.navigate(Routes.shift(shift.id)) },
                            )
                        }
                    }
                }

                if (model.isOwner) {
                    TazaCard {
                        TazaToggleRow(
                            ShiftReconcile.AUTO_CLOSE,
                            checked = response.autoClose,
                            onCheckedChange = { enabled ->
                                togglingAutoClose.value = true
                                scope.launch { setAutoClose(model, enabled, state, ownerTemplates, windowsDay, windows, togglingAutoClose) }
                            },
                            subtitle = ShiftReconcile.AUTO_CLOSE_HINT,
                            enabled = model.canWrite && !togglingAutoClose.value,
                        )
                        response.schedule?.let {
                            TazaDivider()
                            // Only the hours and minutes of the schedule are shown.
                            Text("Работаем ${it.opensAt.take(5)}–${it.closesAt.take(5)}", style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
                        }
                        // Only the owner's active templates are listed, as filtered in loadShifts.
                        ownerTemplates.value.forEach { template ->
                            Text("${template.name} · ${template.hours}", style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
                        }
                    }
                }
            }
        }
    }

    // If the snapshot is gone, the sheet compares against an empty CashByMethod.
    closing?.let { shift ->
        ShiftCloseSheet(model, shift, state.value.valueOrNull?.expected ?: CashByMethod(), onDismiss = { closing = null }) {
            // Clearing closing first removes the sheet, and the reload then brings in the closed
            // state.
            closing = null
            scope.launch { reloadShifts(model, state, ownerTemplates, windowsDay, windows, context) }
        }
    }
}

@Composable
private fun OpenShiftCard(
    model: AppViewModel,
    response: ShiftsResponse,
    chosenTemplateId: MutableState<String?>,
    busy: Boolean,
    onOpen: (ShiftTemplate?) -> Unit,
) {
    // Can be null; then chosen is null as well and no menu is drawn.
    val templates = response.templates
    // The user's pick wins; otherwise the template whose hours contain now, then the first one.
    val chosen = templates?.let { list ->
        list.firstOrNull { it.id == chosenTemplateId.value }
            ?: list.firstOrNull { it.id == response.suggested?.templateId }
            ?: list.firstOrNull()
    }
    TazaCard {
        TazaSectionHeader("Смена не открыта", icon = TazaIcons.schedule)
        // Whenever the list is non-empty, chosen is non-null thanks to the firstOrNull fallback.
        if (templates != null && templates.isNotEmpty() && chosen != null) {
            TazaFormField("Смена") {
                TazaMenuField(templates.map { it.id to "${it.name} · ${it.hours}" }, chosen.id, { chosenTemplateId.value = it })
            }
        }
        if (response.planned.isNotEmpty()) {
            Text(
                "По плану: " + response.planned.joinToString(", ") { it.name },
                style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft,
            )
        }
        // onOpen receives null when there are no templates, so the caller must accept opening
        // without a template.
        if (model.canWrite) TazaPrimaryButton("Открыть смену", onClick = { onOpen(chosen) }, enabled = !busy, loading = busy)
    }
}

@Composable
private fun WindowsCard(
    model: AppViewModel,
    windowsDay: MutableState<LocalDate>,
    windows: ShiftWindowsResponse?,
    navController: NavHostController,
    onDay: (LocalDate) -> Unit,
) {
    val day = windowsDay.value
    TazaCard {
        TazaSectionHeader(ShiftWindows.TITLE, subtitle = ShiftWindows.HINT, icon = TazaIcons.calendar)
        Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug), verticalAlignment = Alignment.CenterVertically) {
            TazaIconButton(TazaIcons.chevronLeft, { onDay(day.minusDays(1)) }, contentDescription = "Раньше")
            Text(BusinessDate.title(day), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, color = Theme.colors.ink)
            // The forward arrow shows only for days before the business day, so browsing never
            // goes past today; on today itself only the back arrow remains.
            if (day.isBefore(model.businessToday)) {
                TazaIconButton(TazaIcons.chevronRight, { onDay(day.plusDays(1)) }, contentDescription = "Позже")
            }
        }
        // A null response, as left by a failed loadWindows, is treated like a day with no windows.
        val items = windows?.items.orEmpty()
        if (items.isEmpty()) TazaEmptyState("Нет данных за этот день", TazaIcons.calendar)
        items.forEachIndexed { i, window ->
            if (i > 0) TazaDivider()
            TazaRow(
                title = "${window.name} · ${window.hours}",
                subtitle = ShiftWindows.caption(window),
                chevron = true,
                modifier = Modifier.clickable { navController.navigate(Routes.report(window.period.report)) },
                trailing = window.revenue?.let { revenue -> { MoneyValue(revenue) } },
            )
        }
    }
}

/** Close with the counted cash, Kaspi and card; the difference against the expected is shown live. */
@Composable
private fun ShiftCloseSheet(model: AppViewModel, shift: CurrentShift, expected: CashByMethod, onDismiss: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The amounts are kept as raw text and parsed on every recomposition, so the difference
    // follows each keystroke.
    var cash by remember { mutableStateOf("") }
    var kaspi by remember { mutableStateOf("") }
    var card by remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val actual = CashByMethod(ShiftReconcile.amount(cash), ShiftReconcile.amount(kaspi), ShiftReconcile.amount(card))
    // The difference against the expected amounts comes from ShiftReconcile.diff; the sheet
    // colours any non-zero result.
    val diff = ShiftReconcile.diff(actual, expected)

    TazaSheet(
        title = "Закрыть смену",
        onDismiss = onDismiss,
        onPrimary = {
            saving.value = true; error.value = null
            scope.launch { shiftCloseSubmit(model, shift.id, actual.cash, actual.kaspi, actual.card, onDone, comment, error, saving) }
        },
        primaryLabel = "Закрыть смену",
        primaryLoading = saving.value,
    ) {
        TazaCard {
            ReconcileAmount(ShiftReconcile.CASH_ACTUAL, cash, expected.cash) { cash = it }
            ReconcileAmount(ShiftReconcile.KASPI_ACTUAL, kaspi, expected.kaspi) { kaspi = it }
            ReconcileAmount(ShiftReconcile.CARD_ACTUAL, card, expected.card) { card = it }
            TazaFormField(ShiftReconcile.COMMENT) {
                // The comment is capped at 300 characters while typing.
                TazaTextField(comment.value, { comment.value = it.take(300) }, singleLine = false)
            }
            Column(Modifier.fillMaxWidth().padding(top = TazaSpacing.tight)) {
                Text(ShiftReconcile.DIFF, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
                Text(
                    ShiftReconcile.signed(diff), style = MaterialTheme.typography.titleMedium,
                    color = if (diff == 0L) Theme.colors.ink else Theme.colors.danger,
                )
            }
        }
        error.value?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
    }
}
