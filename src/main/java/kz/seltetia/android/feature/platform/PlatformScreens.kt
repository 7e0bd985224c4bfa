/*
 * Draws the platform admin area of the app. A shell switches between the tenant list, one tenant's
 * detail screen and the list of purged tenants, using only local remembered state and System Back.
 * The list screen fetches normal and trashed tenants with two GET requests, merges them, then
 * filters and searches them on the device. The detail screen starts from the tenant it was handed,
 * refetches it by id, and sends most edits through patchPlatformTenant, which holds a shared busy
 * flag and replaces the shown tenant with the server's reply. Sheets, dialogs and helpers share
 * state by receiving the same MutableState objects, and the list loaders show a spinner or error
 * page only before any data exists.
 */
package kz.seltetia.android.feature.platform

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.ktor.http.HttpMethod
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFilterRow
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaMetricCard
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.model.cars

// ── Shell ──────────────────────────────────────────────────────────────

@Composable
fun PlatformShell(model: AppViewModel, platform: PlatformModel) {
    // The tenant whose screen is open, or null for the list. It is set from the list's copy of the
    // tenant, and the detail screen refetches it by id.
    var detail by remember { mutableStateOf<PlatformTenant?>(null) }
    // Checked before detail in the when below, so if both are set the purged list wins and Back
    // clears it first, revealing the tenant screen.
    var purgedView by remember { mutableStateOf(false) }
    // Incremented after a change in the tenant screen; the home screen reloads anyway each time it
    // comes back into composition.
    var tenantsRefresh by remember { mutableStateOf(0) }

    // Copied into a plain val so the when branch below can smart-cast it to non-null, which a
    // delegated var does not allow.
    val current = detail
    // System Back goes up one level inside the platform area instead of leaving the app.
    BackHandler(enabled = purgedView || current != null) { if (purgedView) purgedView = false else detail = null }
    when {
        // Branch order matches the BackHandler lambda above: the purged view is left first, then
        // the tenant detail.
        purgedView -> PlatformPurgedScreen(model, platform, onBack = { purgedView = false })
        current != null -> PlatformTenantScreen(
            model = model, platform = platform, initial = current,
            onBack = { detail = null },
            onChanged = {
                tenantsRefresh++
            }
        )
        else -> PlatformHomeScreen(
            model = platform, app = model,
            onTenantClick = { detail = it },
            onTrashClick = { purgedView = true }
        )
    }
}

// ── Tenant list ──────────────────────────────────────────────────────────

@Composable
fun PlatformHomeScreen(
    model: PlatformModel,
    app: AppViewModel,
    onTenantClick: (PlatformTenant) -> Unit,
    onTrashClick: () -> Unit,
) {
    // Bound to this composition, so a retry launched from it is cancelled when the shell swaps
    // this screen out for a tenant or the purged list.
    val scope = rememberCoroutineScope()
    // Starts as Loading. platformHomeScreenLoad writes to it, keeps a loaded list during
    // refreshes, and reports later failures as banners.
    val loadable = remember { mutableStateOf<Loadable<PlatformTenantList>>(Loadable.Loading) }
    // Filter and query live in remember, so they reset whenever the shell removes this screen from
    // composition, for example while a tenant is open.
    val filter = remember { mutableStateOf(PlatformFilter.ALL) }
    val query = remember { mutableStateOf("") }
    val logoutPending = remember { mutableStateOf(false) }

    // One suspending entry point, so the first load, pull-to-refresh and retry all run the same
    // request pair.
    suspend fun load() = platformHomeScreenLoad(model, app, loadable)

    // Keyed on Unit, so it runs once per entry into composition. Returning from a tenant screen
    // therefore reloads the list, as the shell's comment relies on.
    LaunchedEffect(Unit) { load() }

    // onRefresh calls the suspending load directly, so it must be a suspending lambda here, unlike
    // onRetry below, which launches into scope.
    TazaScreen(
        title = "Аккаунты",
        onRefresh = { load() },
    ) {
        item {
            // Free-text search. The query is applied on the device to the already loaded list, not
            // sent to the server.
            TazaTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = "Мойка, город, владелец или телефон",
                leadingIcon = TazaIcons.search,
            )
        }
        item {
            // The content lambda receives the loaded PlatformTenantList. Retry launches load in
            // the screen scope because onRetry is a plain lambda.
            LoadableContent(loadable.value, onRetry = { scope.launch { load() } }) { list ->
                SummaryCards(list.summary)
                if (list.summary.needsCall > 0) {
                    // The count comes from the server summary, not from the filtered items.
                    // Tapping the notice switches the filter to ATTENTION.
                    TazaNotice("Сегодня звонить: ${list.summary.needsCall}", icon = TazaIcons.phoneCall, tone = TazaTone.Warning, modifier = Modifier.clickable { filter.value = PlatformFilter.ATTENTION })
                }
                // Filter options are built from the server's trash count.
                TazaFilterRow(PlatformFilter.options(list.summary.inTrash), filter.value) { filter.value = it }
                // Two passes: first the enum filter, then the text search. A query of "  Aqua "
                // becomes "aqua" and matches any tenant whose name, city, owner name, login or
                // phone contains it, ignoring case under the device's default locale.
                val shown = list.items.filter { filter.value.matches(it) }
                    .filter { tenant ->
                        val needle = query.value.trim().lowercase()
                        // An empty needle keeps every tenant. listOfNotNull drops missing fields,
                        // so a tenant with no city is matched only on its other fields.
                        needle.isEmpty() || listOfNotNull(tenant.name, tenant.city, tenant.ownerName, tenant.ownerLogin, tenant.ownerPhone)
                            .any { it.lowercase().contains(needle) }
                    }
                // Covers both an empty list from the server and a list that the filter or query
                // empties entirely.
                if (shown.isEmpty()) {
                    TazaEmptyState("Ничего не нашлось", icon = TazaIcons.search, description = "Смените фильтр или очистите поиск")
                } else {
                    shown.forEach { tenant -> PlatformTenantCard(tenant) { onTenantClick(tenant) } }
                }
                // The link to the purged-tenant screen appears only under the TRASHED filter;
                // tapping it sets purgedView in the shell.
                if (filter.value == PlatformFilter.TRASHED) {
                    TazaCard(modifier = Modifier.clickable { onTrashClick() }, content = PurgedTenantsContent.deletedCardContent)
                }
                TazaCard {
                    // Only opens the dialog below. The logout itself happens in the dialog's
                    // onConfirm.
                    TazaSecondaryButton("Выйти из платформы", { logoutPending.value = true }, tone = TazaTone.Danger)
                }
            }
        }
    }
    // Confirming does not clear logoutPending; only dismissing does.
    if (logoutPending.value) {
        // Confirming calls app.logoutPlatform. Dismissing is the only path here that clears
        // logoutPending.
        TazaConfirmDialog(
            title = "Выйти из платформы?",
            message =
                "Вернётесь на экран входа. Учётка мойки от этого не пострадает — это разные пары.",
            confirmLabel = "Выйти",
            onConfirm = { app.logoutPlatform() },
            onDismiss = { logoutPending.value = false },
        )
    }
}

// Loads the tenant list with the trash appended; used by the home screen and platformHomeLoadJob.
internal suspend fun platformHomeScreenLoad(
    model: PlatformModel,
    app: AppViewModel,
    loadable: MutableState<Loadable<PlatformTenantList>>,
) {
    // Спиннер только пока данных ещё нет. При обновлении
    // уже загруженный список остаётся на месте.
    if (loadable.value.valueOrNull == null) loadable.value = Loadable.Loading
    // The two GETs run one after the other. If either throws, the catch runs and the list already
    // on screen stays as it was.
    try {
        // Корзина приходит отдельным запросом и дописывается в конец списка.
        val main = model.api.run { json.decodeFromString(PlatformTenantList.serializer(), sendText(HttpMethod.Get, "/tenants", emptyMap(), null)) }
        // Same endpoint with status=trashed; its items are added after the main ones.
        val trash = model.api.run { json.decodeFromString(PlatformTenantList.serializer(), sendText(HttpMethod.Get, "/tenants", mapOf("status" to "trashed"), null)) }
        // The summary comes from the first response only, and items are concatenated without
        // removing duplicates. For example, 10 main and 2 trashed give 12 items under the main
        // summary.
        loadable.value = Loadable.Loaded(main.copy(items = main.items + trash.items))
    } catch (e: Throwable) {
        // When message yields null the error is dropped without a banner, and the state keeps
        // whatever it last held, including Loading on a first load.
        val message = model.message(e) ?: return
        // Failing before any data has loaded shows the error page with retry. Failing on a refresh
        // keeps the list and shows a warning banner.
        if (loadable.value.valueOrNull == null) loadable.value = Loadable.Failed(message) else app.show(message, BannerTone.WARNING)
    }
}

@Composable
private fun SummaryCards(summary: PlatformSummary) {
    // Three metric cards share the row equally through weight(1f).
    Row(
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        verticalAlignment = Alignment.Top,
    ) {
        TazaMetricCard("Моек", summary.total.toString(), Modifier.weight(1f))
        TazaMetricCard("Платят", summary.paying.toString(), Modifier.weight(1f))
        TazaMetricCard("Пробный", summary.trial.toString(), Modifier.weight(1f))
    }

    // Revenue card. The monthly amount is emphasized, and the optional rows below appear only for
    // positive values.
    TazaCard(padding = TazaSpacing.loose, spacing = TazaSpacing.snug) {
        MoneyRow(label = "В месяц", amount = summary.mrr, emphasized = true)
        TazaDivider()
        MoneyRow(label = "Собрано в этом месяце", amount = summary.collectedThisMonth)
        // A zero or negative atRisk hides both the row and its divider, so the card never ends
        // with a lone divider.
        if (summary.atRisk > 0) {
            TazaDivider()
            MoneyRow(
                label = "Кончается на неделе",
                amount = summary.atRisk,
                color = Theme.colors.warning,
            )
        }
        // Same rule for the leaving count, shown in danger color.
        if (summary.leaving > 0) {
            TazaDivider()
            TazaLabeledRow(
                label = "Уходят",
                value = summary.leaving.toString(),
                valueColor = Theme.colors.danger,
            )
        }
    }
}

@Composable
private fun PlatformTenantCard(
    tenant: PlatformTenant,
    onOpen: () -> Unit,
) {
    // The whole card is the tap target and opens the tenant's detail screen.
    TazaCard(
        modifier = Modifier.clickable(onClick = onOpen),
        padding = TazaSpacing.loose,
        spacing = TazaSpacing.snug,
    ) {
        PlatformTenantCardContent(tenant)
    }
}

/** Содержимое карточки моечной. */
@Composable
private fun ColumnScope.PlatformTenantCardContent(tenant: PlatformTenant) {
    // weight(1f) lets the text column shrink, so the status pill keeps its full width beside long
    // names.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight)) {
            Text(tenant.name, style = MaterialTheme.typography.titleSmall, color = Theme.colors.ink)
            // Joined as "city · owner". Missing parts are skipped, and if both are null the line
            // is empty.
            Text(
                listOfNotNull(tenant.city, tenant.ownerName).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = Theme.colors.inkSoft,
            )
        }
        // Title and tone both come from PlatformStatusText for the same tenant, so pill text and
        // color stay consistent with the detail screen.
        StatusPill(PlatformStatusText.title(tenant), PlatformStatusText.tone(tenant))
    }

    // Drawn only while deletionInDays is set; the count is shown as given.
    tenant.deletionInDays?.let { days ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.tight)) {
            Icon(TazaIcons.error, null, modifier = Modifier.size(14.dp), tint = Theme.colors.danger)
            Text("Удаляет аккаунт · осталось $days дн.", style = MaterialTheme.typography.labelMedium, color = Theme.colors.danger)
        }
    }

    // Turns red when the tenant is flagged isLeaving, whatever activityText says.
    Text(
        text = activityText(tenant),
        style = MaterialTheme.typography.bodySmall,
        color = if (tenant.isLeaving) Theme.colors.danger else Theme.colors.inkSoft,
    )

    // A blank-but-non-empty note still shows; only null or "" hide it.
    tenant.platformNote?.takeIf { it.isNotEmpty() }?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint)
    }

    TazaDivider()
    // Contact buttons, or the missing-phone hint, at the bottom of every card.
    PlatformContactButtons(tenant.ownerPhone)
}

/**
 * Picks one activity line. Absence from the app takes priority over order silence.
 */
private fun activityText(t: PlatformTenant): String {
    val gone = t.daysAway
    // daysAway 10 returns "не заходят 10 дн.", and a null daysAway returns "never logged in".
    // Values 0 to 6 fall through to the order checks.
    when {
        gone != null && gone >= 7 -> return "В приложение не заходят $gone дн."
        gone == null -> return "В приложение не заходили ни разу"
    }
    // With daysAway 2: daysSilent null gives "no cars", and daysSilent 5 gives "Молчит 5 дн.".
    // daysSilent 1 with ordersLast7 4 gives cars(4) plus "за неделю".
    val silent = t.daysSilent
    return when {
        silent == null -> "Ни одной машины"
        silent >= 3 -> "Молчит $silent дн."
        else -> "${cars(t.ordersLast7)} за неделю"
    }
}

// Draws a fallback hint when no phone number is stored, and otherwise a row holding the
// WhatsApp and call buttons that open the matching intents.
@Composable
fun PlatformContactButtons(phone: String?) {
    // The context is read before branching, so the composition-local read happens the same way on
    // both paths.
    val context: Context = LocalContext.current
    // Null or empty phone shows only the hint and returns early, so no buttons are drawn.
    if (phone.isNullOrEmpty()) {
        Text(
            "Телефон не записан — откройте карточку и впишите",
            modifier = Modifier.fillMaxWidth(),
            color = Theme.colors.inkFaint,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        verticalAlignment = Alignment.Top,
    ) {
        // runCatching swallows any failure of startActivity, such as ActivityNotFoundException
        // when nothing handles the intent, so the tap silently does nothing.
        TazaSecondaryButton(
            title = "WhatsApp",
            onClick = { runCatching { context.startActivity(TazaPhone.whatsAppIntent(phone)) } },
            modifier = Modifier.weight(1f),
            tone = TazaTone.Accent,
        )
        // Same handling for the dial intent. The two buttons split the row through weight(1f).
        TazaSecondaryButton(
            title = "Позвонить",
            onClick = { runCatching { context.startActivity(TazaPhone.callIntent(phone)) } },
            modifier = Modifier.weight(1f),
        )
    }
}

// ── Tenant detail ────────────────────────────────────────────────────────

/** Экран мойки. */
@Composable
private fun PlatformTenantScreen(model: AppViewModel, platform: PlatformModel, initial: PlatformTenant, onBack: () -> Unit, onChanged: () -> Unit) {
    // Scope for button and dialog actions. Its coroutines are cancelled when the shell leaves this
    // screen.
    val scope = rememberCoroutineScope()
    // Starts as Loaded(initial), so the screen renders at once with the list's copy while the
    // fresh copy loads.
    val state = remember { mutableStateOf<Loadable<PlatformTenant>>(Loadable.Loaded(initial)) }
    // Реквизиты для напоминания об оплате.
    var settings by remember { mutableStateOf<PlatformSettings?>(null) }
    // Plain delegated flags for sheets and dialogs that only this screen opens.
    var billingSheet by remember { mutableStateOf<Boolean>(false) }
    // Kept as a MutableState object as well as a delegate because PlatformTenantOwnerContent
    // receives the object and flips it itself; the same holds for the contact, owner-confirm,
    // typed-name and busy states.
    val remindSheetState = remember { mutableStateOf<Boolean>(false) }
    var remindSheet by remindSheetState
    val contactSheetState = remember { mutableStateOf<Boolean>(false) }
    var contactSheet by contactSheetState
    var confirmDisable by remember { mutableStateOf<Boolean>(false) }
    val confirmOwnerState = remember { mutableStateOf<Boolean>(false) }
    var confirmOwner by confirmOwnerState
    var confirmDelete by remember { mutableStateOf<Boolean>(false) }
    // То, что пользователь впечатал сам. Кнопка «удалить» включается только
    // когда это совпало с названием мойки (без учёта регистра и пробелов по краям).
    val typedNameState = remember { mutableStateOf<String>("") }
    var typedName by typedNameState
    // Shared with patchPlatformTenant and the owner card, so a patch in flight disables buttons
    // across the whole screen.
    val busyState = remember { mutableStateOf<Boolean>(false) }
    var busy by busyState
    // Пока свежая версия не загружена, показываем исходную.
    val tenant = state.value.valueOrNull ?: initial

    // A failed reload keeps the tenant on screen and shows a warning banner.
    suspend fun load() = platform.loadPlatformTenant(initial, model, state)

    // Меняет мойку; пока запрос идёт, кнопки выключены. The server's returned tenant replaces the
    // current state directly, with no separate reload.
    suspend fun patch(block: suspend () -> PlatformTenant): Boolean =
        patchPlatformTenant(onChanged, platform, busyState, state, model, block)

    // Keyed on initial.id. Opening another tenant reruns the refetch, and the settings request
    // runs only after load returns.
    LaunchedEffect(initial.id) {
        load()
        // Settings are fetched only while still null, so a rerun for another id reuses them. A
        // failed fetch leaves null, and the remind sheet then gets no payment details.
        if ((settings == null)) {
            settings = runCatching {
                val raw = platform.api.sendText(HttpMethod.Get, "/settings", emptyMap(), null)
                platform.api.json.decodeFromString<PlatformSettings>(PlatformSettings.serializer(), raw)
            }.getOrNull()
        }
    }
    // The title follows the freshest tenant, so it changes once the refetch lands.
    TazaScreen(tenant.name, onBack = onBack, onRefresh = { load() }) {
        item {
            TazaCard(spacing = TazaSpacing.base) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug), content = {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight), content = {
                        Text(tenant.name, color = Theme.colors.ink, style = MaterialTheme.typography.titleMedium)
                        Text(listOfNotNull(tenant.city, ("с " + BusinessDate.human(tenant.createdAt))).joinToString(" · "), color = Theme.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
                    })
                    StatusPill(PlatformStatusText.title(tenant), PlatformStatusText.tone(tenant))
                })
                // Shown inside the header card whenever the server marks the tenant needsCall.
                if (tenant.needsCall) {
                    TazaNotice("Этой мойке нужен звонок сегодня", TazaIcons.phoneCall, tone = TazaTone.Warning)
                }
            }
        }
        // The section is drawn only for a non-empty churn list. Entries without a title are
        // skipped, and churnDetail's text, when present, replaces the title.
        if (tenant.churn.isNotEmpty()) {
            item {
                TazaCard(spacing = TazaSpacing.snug) {
                    TazaSectionHeader("Что не так", icon = TazaIcons.warning)
                    tenant.churn.forEach { churn ->
                        val title = churn.title ?: return@forEach
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug), content = {
                            val critical = churn.isCritical
                            Icon(if (critical) TazaIcons.error else TazaIcons.circle, null, Modifier.size((if (critical) 16.0f else 10.0f).dp), if (critical) Theme.colors.danger else Theme.colors.warning)
                            val message = (churnDetail(tenant, churn) ?: title)
                            Text(message, color = Theme.colors.ink, style = MaterialTheme.typography.bodyMedium)
                        })
                    }
                }
            }
        }
        item {
            TazaCard(spacing = TazaSpacing.base) {
                // Receives the state objects themselves, so its buttons open the contact sheet,
                // the verify dialog and the remind sheet owned by this screen.
                PlatformTenantOwnerContent(tenant, contactSheetState, busyState, confirmOwnerState, remindSheetState)
            }
        }
        item {
            TazaCard(spacing = TazaSpacing.base) {
                TazaSectionHeader("Оплата", icon = TazaIcons.money)
                val paidUntil = tenant.paidUntil
                // A dash when nothing has been paid.
                val paidText = (paidUntil?.let { BusinessDate.human(it) } ?: "—")
                TazaLabeledRow("Оплачено до", paidText)
                val trialEndsAt = tenant.trialEndsAt
                if (trialEndsAt != null) {
                    TazaLabeledRow("Бесплатно до", BusinessDate.human(trialEndsAt))
                }
                // Opens the billing sheet. It is disabled while any patch runs.
                TazaPrimaryButton("Отметить оплату", { billingSheet = true }, enabled = !busy)
            }
        }
        // Drawn only when the payment list is present and non-empty; the subtitle comes from
        // paymentsSubtitle.
        tenant.payments?.takeIf { it.isNotEmpty() }?.let { payments ->
            item {
                TazaCard(spacing = TazaSpacing.snug) {
                    TazaSectionHeader("Платежи", subtitle = paymentsSubtitle(tenant), icon = TazaIcons.download)
                    payments.forEach {
                        // Row label is "date · method", and the method is skipped when missing.
                        MoneyRow(listOfNotNull(BusinessDate.human(it.paidAt), it.methodTitle).joinToString(" · "), it.amount)
                    }
                }
            }
        }
        item {
            TazaCard(spacing = TazaSpacing.snug) {
                TazaSectionHeader("Как пользуются", icon = TazaIcons.pulse)
                TazaLabeledRow("Машин за неделю", tenant.ordersLast7.toString(), numeric = true)
                TazaLabeledRow("Машин за месяц", tenant.ordersLast30.toString(), numeric = true)
                val lastOrderAt = tenant.lastOrderAt
                val lastOrderText = (lastOrderAt?.let { BusinessDate.human(it) } ?: "не было")
                val silentDays = tenant.daysSilent
                // A null daysSilent counts as 99, so a tenant with no orders is shown in danger
                // color. daysSilent 2 keeps the default color; 3 turns it red.
                val silentColor: Color? = (if ((silentDays ?: 99) >= 3) Theme.colors.danger else null)
                TazaLabeledRow("Последняя машина", lastOrderText, valueColor = silentColor)
                val lastSeenAt = tenant.lastSeenAt
                val lastSeenText = (lastSeenAt?.let { BusinessDate.human(it) } ?: "не заходили")
                val awayDays = tenant.daysAway
                // Same rule for app visits with a threshold of 7 days. A tenant who never logged
                // in counts as 99 and shows red.
                val awayColor: Color? = (if ((awayDays ?: 99) >= 7) Theme.colors.danger else null)
                TazaLabeledRow("Последний вход", lastSeenText, valueColor = awayColor)
                val lastClosedText = (tenant.lastClosedPeriodEnd?.let { BusinessDate.human(it) } ?: "не закрывали")
                // Warning color only when the churn list contains MonthOpen, not from the date
                // itself.
                val monthColor: Color? = (if (tenant.churn.contains(PlatformChurn.MonthOpen)) Theme.colors.warning else null)
                TazaLabeledRow("Месяц закрыт до", lastClosedText, valueColor = monthColor)
                TazaLabeledRow("Людей в мойке", tenant.userCount.toString(), numeric = true)
                TazaDivider()
                // Setup checklist: a filled check when done, an empty circle otherwise.
                Readiness("Прайс заведён", tenant.hasPricing)
                Readiness("Мойщики заведены", tenant.hasEmployees)
                Readiness("Сводка в Telegram", tenant.hasTelegram)
            }
        }
        // Audit trail, drawn only when present and non-empty. Each row shows the entry title
        // against "date · admin name".
        tenant.audit?.takeIf { it.isNotEmpty() }?.let { audit ->
            item {
                TazaCard(spacing = TazaSpacing.snug) {
                    TazaSectionHeader("Что мы здесь делали", subtitle = "Через полгода вопрос «почему стоит эта дата» должен иметь ответ", icon = TazaIcons.history)
                    audit.forEach {
                        TazaLabeledRow(it.title, (BusinessDate.human(it.at) + " · " + it.adminName))
                    }
                }
            }
        }
        item {
            TazaCard(spacing = TazaSpacing.snug) {
                TazaSectionHeader("Доступ", icon = TazaIcons.power)
                // Disabling goes through a confirm dialog, while re-enabling goes straight through
                // patch with no confirmation.
                if (tenant.isActive) {
                    TazaSecondaryButton("Выключить мойку", { confirmDisable = true }, tone = TazaTone.Danger, enabled = !busy)
                } else {
                    Text("Мойка выключена: вход закрыт всем её людям.", color = Theme.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
                    TazaSecondaryButton("Включить обратно", { scope.launch { patch { tenantActivePatchJob(platform, initial) } } }, tone = TazaTone.Accent, enabled = !busy)
                }
            }
        }
        item {
            TazaCard(spacing = TazaSpacing.snug) {
                TazaSectionHeader("Корзина", subtitle = "Сюда мойки попадают сами через неделю после кончившегося пробного периода — и вручную, если вы их выключили", icon = TazaIcons.delete)
                // Three states: in trash (restore and delete), active (hint only) and disabled but
                // not trashed (move-to-trash button).
                if (tenant.inTrash) {
                    // A trashedAt date means the tenant was trashed manually. Otherwise the text
                    // names the expired trial date when trialEndsAt is known, and falls back to a
                    // generic line.
                    val trashed = (if (tenant.trashedAt != null) "Положили в корзину вручную." else (if (tenant.trialEndsAt != null) ("В корзине по сроку: пробный период кончился " + BusinessDate.human(tenant.trialEndsAt) + ".") else "В корзине по сроку."))
                    Text(trashed, color = Theme.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
                    // Restore is offered only for manual trashing, not for tenants trashed by
                    // trial expiry.
                    if (tenant.trashedAt != null) {
                        TazaSecondaryButton("Вернуть из корзины", { scope.launch { patch { platform.restoreFromTrash(initial) } } }, tone = TazaTone.Accent, enabled = !busy)
                    }
                    TazaDivider()
                    Text("Пропадут машины, зарплата, расходы, клиенты и вся история. Отменить будет нельзя и восстановить неоткуда. Останутся только название мойки и телефон владельца — чтобы было кому позвонить.", color = Theme.colors.danger, style = MaterialTheme.typography.bodySmall)
                    // The typed text lives in typedNameState, which purge also receives.
                    TazaTextField(typedName, { typedName = it }, placeholder = "Введите название мойки", leadingIcon = TazaIcons.edit)
                    // Deletion is enabled only when the typed text matches the name after trimming
                    // and lowercasing both sides. Locale.ROOT keeps the lowercasing the same on
                    // every device language. For example, "  Aqua " matches "aqua". purge sends
                    // typedName trimmed.
                    TazaSecondaryButton("Удалить навсегда", { confirmDelete = true }, tone = TazaTone.Danger, enabled = (!busy) && (typedName.trim().lowercase(Locale.ROOT) == tenant.name.trim().lowercase(Locale.ROOT)))
                } else {
                    if (tenant.isActive) {
                        Text("Сначала выключите мойку — в корзину кладут только выключенные.", color = Theme.colors.inkFaint, style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Only a disabled tenant outside the trash gets this button, matching the
                        // hint shown for active tenants.
                        TazaSecondaryButton("В корзину", { scope.launch { patch { platform.moveToTrash(initial) } } }, tone = TazaTone.Accent, enabled = !busy)
                    }
                }
            }
        }
    }
    // Sheets and dialogs are composed after the list, so they draw over it while their flag is
    // set.
    if (billingSheet) {
        // The sheet's save runs through patch, and its Boolean result tells the sheet whether the
        // save succeeded.
        PlatformBillingSheet(tenant, { billingSheet = false }) { body -> patch { tenantBillingPatchJob(platform, initial, body) } }
    }
    if (remindSheet) {
        // paymentDetails is null if the settings fetch failed or has not finished yet.
        PlatformRemindSheet(tenant, settings?.paymentDetails, { remindSheet = false })
    }
    if (contactSheet) {
        // Contact edits go through patch too. The sheet closes itself only on a true result.
        PlatformContactSheet(tenant, { contactSheet = false }) { body -> patch { tenantContactPatchJob(platform, initial, body) } }
    }
    if (confirmDisable) {
        // Dismissing clears confirmDisable. Confirming launches the disable patch.
        TazaConfirmDialog("Выключить мойку «${tenant.name}»?", "Люди потеряют доступ на следующем же запросе — и в приложении, и в вебе. Данные останутся, выгрузка продолжит работать.", "Выключить", { scope.launch { patch { tenantDisablePatchJob(platform, initial) } } }, { confirmDisable = false })
    }
    if (confirmDelete) {
        TazaConfirmDialog("Удалить «${tenant.name}» навсегда?", "Данные пропадут без возможности вернуть. Останутся название мойки и телефон владельца.", "Удалить навсегда", {
            // Purge does not go through patch. It is handed the typed-name state, the app model,
            // onChanged and onBack directly.
            scope.launch { platform.purge(initial, typedNameState, model, onChanged, onBack) }
        }, { confirmDelete = false })
    }
    if (confirmOwner) {
        // Shows the formatted owner phone, or an empty string when there is none. Confirming runs
        // platform.verify through patch.
        TazaConfirmDialog("Вы говорили с владельцем?", "Номер " + (tenant.ownerPhone?.let { TazaPhone.format(it) } ?: "") + " станет подтверждённым, и с этой минуты пойдут 7 бесплатных дней.", "Да, номер его", { scope.launch { patch { platform.verify(initial) } } }, { confirmOwner = false })
    }
}

/**
 * Named accessors over the shared MutableState objects. Each one only reads or writes value, with
 * no other effect.
 */
private fun MutableState<Loadable<PlatformTenant>>.tenantLoadable(): Loadable<PlatformTenant> = value

private fun MutableState<Loadable<PlatformTenant>>.setTenantLoadable(value: Loadable<PlatformTenant>) {
    this.value = value
}

private fun MutableState<PlatformSettings>.platformSettings(): PlatformSettings = value

private fun MutableState<Boolean>.isDetailsOpen(): Boolean = value

private fun MutableState<Boolean>.setDetailsOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isEditOpen(): Boolean = value

private fun MutableState<Boolean>.setEditOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isRemindOpen(): Boolean = value

private fun MutableState<Boolean>.setRemindOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isCancelOpen(): Boolean = value

private fun MutableState<Boolean>.setCancelOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isConfirmOpen(): Boolean = value

private fun MutableState<Boolean>.setConfirmOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isDeleteOpen(): Boolean = value

private fun MutableState<Boolean>.setDeleteOpen(value: Boolean) {
    this.value = value
}

/**
 * Reads the typed-name draft; it is internal, unlike its neighbours.
 */
internal fun MutableState<String>.nameDraft(): String = value

private fun MutableState<Boolean>.isBusy(): Boolean = value

private fun MutableState<Boolean>.setBusy(value: Boolean) {
    this.value = value
}

/**
 * Refetches by the id of the tenant passed in. It never sets Loading or Failed, so the screen
 * keeps its current tenant on failure.
 */
private suspend fun PlatformModel.loadPlatformTenant(
    tenant: PlatformTenant,
    shared: AppViewModel,
    tenantState: MutableState<Loadable<PlatformTenant>>,
) {
    try {
        val path = "/tenants/${tenant.id}"
        val json = api.json
        // A GET with no query parameters and no body; the reply text is decoded as a
        // PlatformTenant.
        val text = api.sendText(HttpMethod.Get, path, emptyMap(), null)
        tenantState.setTenantLoadable(Loadable.Loaded(json.decodeFromString(PlatformTenant.serializer(), text)))
    } catch (t: Throwable) {
        // Failures become warning banners. A null message is dropped silently.
        message(t)?.let { shared.show(it, BannerTone.WARNING) }
    }
}

/**
 * Runs one edit: sets busy, awaits block, stores the returned tenant, calls onPatched and returns
 * true. Any throwable becomes an error banner and a false result.
 */
internal suspend fun patchPlatformTenant(
    onPatched: () -> Unit,
    model: PlatformModel,
    busy: MutableState<Boolean>,
    tenantState: MutableState<Loadable<PlatformTenant>>,
    shared: AppViewModel,
    block: suspend () -> PlatformTenant,
): Boolean {
    // Set before block starts, so buttons bound to !busy are off during the request.
    busy.setBusy(true)
    return try {
        // If block throws, the stored tenant is left untouched and onPatched is not called.
        tenantState.setTenantLoadable(Loadable.Loaded(block()))
        onPatched()
        true
    } catch (t: Throwable) {
        model.message(t)?.let { shared.show(it, BannerTone.ERROR) }
        false
    } finally {
        // Runs on success, failure and cancellation alike, so busy never stays stuck on after a
        // patch ends.
        busy.setBusy(false)
    }
}

/**
 * The owner card. It flips the given state objects instead of owning any dialogs itself.
 */
@Composable
private fun ColumnScope.PlatformTenantOwnerContent(
    tenant: PlatformTenant,
    editOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    confirmOpen: MutableState<Boolean>,
    remindOpen: MutableState<Boolean>,
) {
    // The edit button is not tied to busy, so the contact sheet can open during a patch.
    TazaSectionHeader(
        title = "Владелец", icon = TazaIcons.person, trailing = {
            TazaGhostButton(
                title = "Изменить", onClick = { editOpen.setEditOpen(true) })
        })
    TazaLabeledRow(label = "Имя", value = tenant.ownerName ?: "—")
    TazaLabeledRow(label = "Логин", value = tenant.ownerLogin ?: "—", mono = true)
    TazaLabeledRow(label = "Телефон", value = tenant.ownerPhone?.let { TazaPhone.format(it) } ?: "—", mono = true)
    // Blank-but-non-empty notes still show; only null and "" are hidden.
    val note = tenant.platformNote?.takeIf { it.isNotEmpty() }
    if (note != null) {
        TazaDivider()
        Text(text = note, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
    }
    TazaDivider()
    PlatformContactButtons(tenant.ownerPhone)
    // Статус телефона: отметка о подтверждении, кнопка подтверждения или подсказка, если номера нет.
    if (tenant.phoneVerifiedAt != null) {
        // Only the exact value "telegram" selects the Telegram text. Any other value, including
        // null, reads as verified by call.
        val via = when (tenant.phoneVerifiedVia) {
            "telegram" -> "Номер подтверждён в Telegram"; else -> "Номер подтверждён по звонку"
        }
        Text(
            text = via, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint,
        )
    } else if (!tenant.ownerPhone.isNullOrEmpty()) {
        // Offered only when the phone is unverified and present, and disabled while a patch runs.
        TazaSecondaryButton(
            title = "Подтвердил по звонку", tone = TazaTone.Accent, enabled = !busy.isBusy(), fullWidth = true,
            onClick = { confirmOpen.setConfirmOpen(true) },
        )
    } else {
        // No phone means nothing to verify, so a warning hint replaces the button.
        Text(
            text = "Сначала впишите телефон владельца — подтверждать нечего",
            style = MaterialTheme.typography.bodySmall,
            color = Theme.colors.warning,
        )
    }
    // Напоминание об оплате показывается, только если у владельца есть телефон.
    if (!tenant.ownerPhone.isNullOrEmpty()) TazaSecondaryButton(
        title = "Напомнить об оплате", tone = TazaTone.Accent, fullWidth = true,
        onClick = { remindOpen.setRemindOpen(true) },
    )
}

/**
 * Returns null for churn kinds without a dedicated text, and the caller then falls back to the
 * churn title. For Away, a null daysAway gives the never-logged-in text.
 */
private fun churnDetail(t: PlatformTenant, status: PlatformChurn): String? = when (status) {
    PlatformChurn.Deleting -> t.deletionInDays?.let { "Удаляет аккаунт — осталось $it дн." }
    PlatformChurn.Away -> t.daysAway?.let { "В приложение не заходят $it дн." } ?: "В приложение не заходили ни разу"
    PlatformChurn.Silent -> t.daysSilent?.let { "Машины не вносят $it дн." } ?: "Ни одной машины"
    else -> null
}

/**
 * A null paymentCount counts as zero. With payments and a null paidTotal the total part is empty,
 * giving "Всего " with nothing after it.
 */
private fun paymentsSubtitle(t: PlatformTenant): String =
    if ((t.paymentCount ?: 0) == 0) "Платежей ещё не было"
    else {
        val total = t.paidTotal?.let(MoneyText::format).orEmpty()
        val since = t.firstPaidAt
        // With firstPaidAt set the subtitle reads "Платит с <date> · всего <total>", otherwise
        // only the total.
        if (since == null) "Всего $total" else "Платит с ${BusinessDate.human(since)} · всего $total"
    }

@Composable
private fun Readiness(title: String, done: Boolean) {
    // Title gets weight(1f) and fills the row after the fixed 18dp icon.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (done) TazaIcons.checkCircle else TazaIcons.circle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (done) Theme.colors.brand else Theme.colors.inkFaint
        )
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = if (done) Theme.colors.ink else Theme.colors.inkSoft
        )
    }
}

/**
 * Только телефон и заметка владельца. Сохраняется только при явном «Сохранить».
 */
@Composable
private fun PlatformContactSheet(
    tenant: PlatformTenant,
    onDismiss: () -> Unit,
    onSave: suspend (PlatformContactBody) -> Boolean,
) {
    // Scope for the save, tied to the sheet's composition.
    val scope = rememberCoroutineScope()
    // Seeded from the tenant once. remember has no key, so a later tenant update does not
    // overwrite edits while the sheet is open.
    val phone = remember { mutableStateOf(tenant.ownerPhone.orEmpty()) }
    val note = remember { mutableStateOf(tenant.platformNote.orEmpty()) }
    // True only while onSave runs; a false result keeps the sheet open with the edits for a retry.
    val saving = remember { mutableStateOf(false) }

    // The primary action hands onSave, onDismiss, the saving flag and both fields to
    // contactSheetSaveJob. The button shows loading and is disabled while saving is true.
    TazaSheet(
        title = "Владелец",
        onDismiss = onDismiss,
        onPrimary = { scope.launch { contactSheetSaveJob(onSave, onDismiss, saving, phone, note) } },
        primaryLabel = "Сохранить",
        primaryEnabled = !saving.value,
        primaryLoading = saving.value,
    ) {
        contactSheetBody(phone, note)
    }
}

// ── Purged tenants ───────────────────────────────────────────────────────

// Saves the edited contact in the background.
private fun launchContactSave(
    scope: CoroutineScope,
    onSave: suspend (Pair<String, String>) -> Boolean,
    onDismiss: () -> Unit,
    phone: MutableState<String>,
    note: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    // Sets saving around the call and trims both fields before sending, so " +7 700 " goes out as
    // "+7 700". The sheet closes only when onSave returns true.
    scope.launch {
        saving.value = true
        val ok = onSave(phone.value.trim() to note.value.trim())
        saving.value = false
        if (ok) onDismiss()
    }
}

// Contact sheet body: phone and a private note.
@Composable
private fun ColumnScope.contactSheetBody(
    phone: MutableState<String>,
    note: MutableState<String>,
) {
    // Two fields, phone and note, edited in place through the states passed from the sheet.
    TazaCard {
        TazaFormField(
            "Телефон",
            hint = "По нему уходят WhatsApp и звонок. Пусто — контакт снимется",
        ) {
            TazaTextField(
                phone.value,
                { phone.value = it },
                placeholder = "+7 700 123 45 67",
            )
        }
        TazaFormField(
            "Заметка",
            hint = "Видна только здесь: «брат Айдара, платит после 15-го»",
        ) {
            // Multi-line field with a minimum height of 84dp, so longer notes stay readable.
            TazaTextField(
                note.value,
                { note.value = it },
                singleLine = false,
                minHeight = 84.dp,
            )
        }
    }
}

/**
 * Список удалённых бизнесов.
 */
@Composable
private fun PlatformPurgedScreen(
    model: AppViewModel,
    platform: PlatformModel,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts as Idle. The first load sees no value and switches it to Loading.
    val state = remember { mutableStateOf<Loadable<PurgedTenantList>>(Loadable.Idle) }
    // Runs once per entry into composition. Leaving through Back drops the state, so the list is
    // fetched again on the next visit.
    LaunchedEffect(Unit) { loadPurgedTenants(platform, model, state) }
    TazaScreen(
        title = "Удалённые",
        onBack = onBack,
        onRefresh = { loadPurgedTenants(platform, model, state) },
        content = {
            item { PurgedTenantsItem(scope, platform, model, state, PurgedTenantsContent.purgedListContent) }
        },
    )
}

/**
 * Returns the current value of the purged-list state.
 */
private fun purgedList(state: MutableState<Loadable<PurgedTenantList>>): Loadable<PurgedTenantList> =
    state.value

// Loads the purged-tenant list. A failure replaces the screen only while nothing
// has been loaded yet; otherwise it is reported as a warning banner.
internal suspend fun loadPurgedTenants(
    model: PlatformModel,
    app: AppViewModel,
    state: MutableState<Loadable<PurgedTenantList>>,
) {
    // Spinner only before any data exists; a refresh keeps the shown list.
    if (state.value.valueOrNull == null) state.value = Loadable.Loading
    try {
        val api = model.api
        val json = api.json
        // One GET to /purged with no parameters, decoded as PurgedTenantList.
        val text = api.sendText(HttpMethod.Get, "/purged", emptyMap(), null)
        state.value = Loadable.Loaded(json.decodeFromString(PurgedTenantList.serializer(), text))
    } catch (e: Throwable) {
        // A null message drops the error silently. Otherwise a first-load failure shows the error
        // page and a refresh failure shows a warning banner.
        val text = model.message(e) ?: return
        if (state.value.valueOrNull == null) state.value = Loadable.Failed(text)
        else app.show(text, BannerTone.WARNING)
    }
}

// List item of the purged-tenants screen; retrying reloads the list in the given scope.
@Composable
internal fun LazyItemScope.PurgedTenantsItem(
    scope: CoroutineScope,
    model: PlatformModel,
    app: AppViewModel,
    state: MutableState<Loadable<PurgedTenantList>>,
    content: @Composable ColumnScope.(PurgedTenantList) -> Unit,
) {
    // Retry launches a reload in the caller's scope, and the content lambda receives the loaded
    // list.
    LoadableContent(state.value, { scope.launch { loadPurgedTenants(model, app, state) } }) { content(it) }
}
