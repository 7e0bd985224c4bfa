/*
 * Draws the settings screen, loads its data from the server and saves changes to it. The screen
 * composable owns the state holders and passes them down: the loaded settings, the list of custom
 * payment methods, a flag that opens the wash form, and one saving flag that several toggles
 * share. load fills the settings, using the cached copy first, and then fetches payment methods
 * for owners. Every save sends a PATCH or a payment-method job, then reloads through load or a
 * callback, so the screen always redraws from the server's answer. Most cards are shown only to
 * owners, and editing needs write access.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.ktor.http.HttpMethod
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.ReadOnlyNotice
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaGroupLabel
import kz.seltetia.android.core.designsystem.TazaIconLabel
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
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
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.FreeWashesBody
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.PaymentMethodsResponse
import kz.seltetia.android.core.network.SettingsBilling
import kz.seltetia.android.core.network.SettingsResponse
import kz.seltetia.android.core.network.TenantPermissionsBody
import kz.seltetia.android.feature.finance.TimeRow

/**
 * Полноэкранный роут «Настройки».
 */
@Composable
fun SettingsScreen(
    model: AppViewModel,
    navController: NavHostController,
    onBack: () -> Unit,
) {
    // This scope belongs to the whole screen. Reloads started from the wash sheet run on it
    // because it stays active after the sheet closes.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Stays Idle until the launched loader runs. load moves it to Loading only when no cached copy
    // exists.
    val state = remember { mutableStateOf<Loadable<SettingsResponse>>(Loadable.Idle) }
    // Set to true by the Edit button on the wash card, and cleared when the sheet is dismissed or
    // saved.
    val showWashForm = remember { mutableStateOf(false) }
    // One saving flag for the paid-wash toggles and the admin-rights toggles together. While any
    // of those five saves runs, all five toggles are disabled.
    val working = remember { mutableStateOf(false) }
    // Null hides the payment methods card. load skips the fetch for non-owners, so they never set
    // this and it stays null for them.
    val paymentMethods = remember { mutableStateOf<List<PaymentMethodItem>?>(null) }

    // Keyed on Unit, so settings load once when the screen enters composition, not on every
    // recomposition. The loader also sets the app's day start and loads the payment methods.
    LaunchedEffect(Unit) {
        settingsScreenLoadJob(model, state, paymentMethods)
    }

    // onRefresh gets a suspending lambda that calls load directly. Data already on screen stays
    // visible during a refresh, because load shows Loading only when nothing is loaded.
    TazaScreen("Настройки", onBack = onBack, onRefresh = { load(model, state, paymentMethods) }) {
        item {
            // The wash card, access, day start, payment methods, free washes, admin rights and
            // integrations; the documents card below is drawn regardless of load state.
            SettingsItem(scope, model, state, paymentMethods, showWashForm, working)
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                TazaGroupLabel("Документы и аккаунт")
                TazaCard(padding = TazaSpacing.snug, spacing = TazaSpacing.hair) {
                    // Opens the policy through the composition's URI handler, so whichever app
                    // handles the link shows it.
                    SettingsRow(
                        "Политика конфиденциальности",
                        TazaIcons.lock,
                        onClick = { uriHandler.openUri("https://carwash-app.example/privacy") },
                    )
                    // Удаление аккаунта показывается, только если сервер его поддерживает.
                    if (model.capabilities.accountDeletion) {
                        SettingsRow(
                            "Удалить аккаунт",
                            TazaIcons.delete,
                            onClick = { navController.navigate("delete-account") },
                        )
                    }
                }
            }
        }
    }

    // The sheet is only drawn when a loaded value exists. A null city or reviews link reaches the
    // text fields as an empty string.
    if (showWashForm.value) {
        val s = state.value.valueOrNull
        if (s != null) {
            WashFormSheet(
                model,
                s.tenant.name,
                s.tenant.city ?: "",
                s.tenant.reviewsUrl ?: "",
                s.tenant.reviewsEnabled,
                { showWashForm.value = false },
                {
                    // Closing first removes the sheet from composition, which cancels the sheet's
                    // own scope. The reload is therefore launched on the screen's scope, so it
                    // still completes.
                    showWashForm.value = false
                    scope.launch { load(model, state, paymentMethods) }
                },
            )
        }
    }
}

// State accessors for the settings screen's settings, flag and payment-method values.
private fun readSettingsState(state: MutableState<Loadable<SettingsResponse>>): Loadable<SettingsResponse> = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSavingFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setSavingFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPaymentMethods(state: MutableState<List<PaymentMethodItem>?>): List<PaymentMethodItem>? = state.value
private fun setSettingsState(state: MutableState<Loadable<SettingsResponse>>, value: Loadable<SettingsResponse>) { state.value = value }
private fun setPaymentMethods(state: MutableState<List<PaymentMethodItem>?>, value: List<PaymentMethodItem>?) { state.value = value }

/**
 * Fetches the owner's custom payment methods into the given state. For non-owners it returns at
 * once and the state keeps its value. A successful response replaces the list: an empty list still
 * shows the card with its "none yet" text. On an error other than not-found, the previous list
 * stays.
 */
internal suspend fun loadPaymentMethods(
    model: AppViewModel,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) {
    if (!model.isOwner) {
        return
    }
    try {
        val wire = model.api.sendText(
            HttpMethod.Get,
            "/settings/payment-methods",
            emptyMap(),
            null,
        )
        val response = model.api.json.decodeFromString(
            PaymentMethodsResponse.serializer(),
            wire,
        )
        // The list is written only after a successful decode, so a malformed body leaves the old
        // list in place.
        setPaymentMethods(paymentMethods, response.items)
    } catch (error: Throwable) {
        // A missing endpoint means payment methods are unavailable; other errors are ignored.
        val apiError = error as? ApiError
        if (apiError?.isNotFound == true) {
            setPaymentMethods(paymentMethods, null)
        }
    }
}

/**
 * Fills the settings state from the cache and then from the server. It also applies the day start
 * and, for owners, fetches payment methods. Errors become a Failed state or a warning banner,
 * depending on whether anything is already shown.
 */
internal suspend fun load(
    model: AppViewModel,
    settings: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) {
    model.cachedResponse<SettingsResponse>("settings")?.let { cached ->
        setSettingsState(settings, Loadable.Loaded(cached))
    }
    // Loading is set only when neither an earlier value nor the cache gave data. A refresh over
    // loaded data keeps the old content on screen until the response arrives.
    if (readSettingsState(settings).valueOrNull == null) {
        setSettingsState(settings, Loadable.Loading)
    }
    try {
        val wire = model.api.sendText(HttpMethod.Get, "/settings", emptyMap(), null)
        val response = model.api.json.decodeFromString(SettingsResponse.serializer(), wire)
        // The response is cached before the state is set, so the next load starts from this copy.
        model.cacheResponse("settings", response)
        setSettingsState(settings, Loadable.Loaded(response))
        // The day start is in minutes since midnight and is clamped to one day's range. For
        // example, 1500 becomes 1439 and -30 becomes 0. A null day start leaves the model's value
        // untouched.
        response.tenant.dayStart?.let { minutes ->
            model.dayStart = minutes.coerceIn(0, 1439)
        }
        // Runs only after the settings succeeded. loadPaymentMethods catches its own errors, so
        // none of them reach the catch below.
        loadPaymentMethods(model, paymentMethods)
    } catch (error: Throwable) {
        // When the model's handler gives no text or an empty string, the function returns silently
        // and leaves the state as it is. That state is Loading if nothing was cached.
        val message = model.handle(error)?.takeIf { it.isNotEmpty() } ?: return
        // With nothing on screen the failure replaces the content. With data already shown, the
        // data stays and the message appears as a warning banner.
        if (readSettingsState(settings).valueOrNull == null) {
            setSettingsState(settings, Loadable.Failed(message))
        } else {
            model.show(message, BannerTone.WARNING)
        }
    }
}

/**
 * Sends the three admin-permission flags in one PATCH and reloads the settings when the request
 * succeeds. The saving flag brackets the whole call.
 */
internal suspend fun savePermissions(
    model: AppViewModel,
    permissionsSaving: MutableState<Boolean>,
    settings: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
    adminSeesFinance: Boolean,
    adminManagesStaff: Boolean,
    adminCanExport: Boolean,
) {
    // Set before the request so the toggles bound to this flag disable at once.
    setSavingFlag(permissionsSaving, true)
    try {
        val api = model.api
        val body = TenantPermissionsBody(
            adminSeesFinance,
            adminManagesStaff,
            adminCanExport,
        )
        val wire = api.sendText(
            HttpMethod.Patch,
            "/settings/permissions",
            emptyMap(),
            api.json.encodeToString(TenantPermissionsBody.serializer(), body),
        )
        // The decoded value is not used. Decoding still throws if the body isn't a mutation
        // response, and that failure is reported like a network error.
        api.json.decodeFromString(MutationResponse.serializer(), wire)
        // load handles its own failures, so the report below covers only the PATCH and its
        // decoding.
        load(
            model = model,
            settings = settings,
            paymentMethods = paymentMethods,
        )
    } catch (error: Throwable) {
        model.report(error)
    } finally {
        // Cleared in finally, so the toggles re-enable after a failure as well as after success.
        setSavingFlag(permissionsSaving, false)
    }
}

@Composable
fun SettingsRow(title: String, icon: ImageVector, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the tap target. The row is at
    // least 52dp tall.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = TazaSpacing.base, vertical = TazaSpacing.snug),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label all the width the chevron doesn't use, which pins the chevron
        // to the end.
        TazaIconLabel(title, icon, Modifier.weight(1f))
        // No content description, because the chevron only decorates the row's label.
        Icon(TazaIcons.chevronRight, contentDescription = null, tint = Theme.colors.inkFaint)
    }
}

/**
 * Turns the billing reason into the access status text. Unknown reasons are shown as received. For
 * "trial" with trialDaysLeft 3 the text is "Открыт, осталось 3 дн.", and with a null count it is
 * plain "Открыт".
 */
private fun accessTitle(billing: SettingsBilling): String =
    when (billing.reason) {
        "active" -> "Открыт"
        "pending" -> "Ждёт подтверждения номера"
        "disabled" -> "Приостановлен"
        "expired" -> "Закрыт"
        "trial" -> billing.trialDaysLeft?.let { "Открыт, осталось $it дн." } ?: "Открыт"
        else -> billing.reason
    }

// Paid date wins; the trial end only counts while the tenant is on trial.
private fun accessUntil(settings: SettingsResponse): Instant? =
    settings.tenant.paidUntil
        ?: settings.tenant.trialEndsAt?.takeIf { settings.billing.reason == "trial" }

// ── Wash form sheet ───────────────────────────────────────────────────────────

@Composable
private fun WashFormSheet(
    model: AppViewModel,
    initialName: String,
    initialCity: String,
    initialReviewsUrl: String,
    initialReviewsEnabled: Boolean,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Used only to launch the save, so the save belongs to the sheet's lifetime.
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the initial values are copied once. Edits survive recomposition,
    // and reopening the sheet composes it anew from fresh values.
    val name = remember { mutableStateOf(initialName) }
    val city = remember { mutableStateOf(initialCity) }
    val reviewsUrl = remember { mutableStateOf(initialReviewsUrl) }
    val reviewsEnabled = remember { mutableStateOf(initialReviewsEnabled) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Save is allowed only for a trimmed name of at least two characters: " A " trims to "A" and
    // stays disabled. onPrimary sets saving before launching, so the button shows loading on the
    // same frame.
    TazaSheet(
        title = "Автомойка",
        onDismiss = onDismiss,
        onPrimary = { saving.value = true; scope.launch { saveWash(model, name, city, reviewsUrl, reviewsEnabled, saving, error, onSaved) } },
        primaryLabel = "Сохранить",
        primaryEnabled = name.value.trim().length >= 2,
        primaryLoading = saving.value,
    ) {
        WashFormSheetContent(name, city, reviewsUrl, reviewsEnabled, error)
    }
}

// Saves the free-washes settings to the server, then reloads the screen; errors are reported.
internal suspend fun saveFreeWashes(model: AppViewModel, saving: MutableState<Boolean>, state: MutableState<Loadable<SettingsResponse>>, paymentMethods: MutableState<List<PaymentMethodItem>?>, payFreePromo: Boolean, payRewash: Boolean) {
    // Set before the request so the toggles that read this flag disable until the save finishes.
    setSaving(saving, true)
    try {
        val api = model.api
        val json = api.json
        // Both flags go in one body, so the server always receives the pair together.
        val response = api.sendText(HttpMethod.Patch, "/settings/free-washes", emptyMap(), api.json.encodeToString(FreeWashesBody(payFreePromo, payRewash)))
        // The result is discarded. Decoding only checks that the body is a mutation response, and
        // a mismatch goes to report.
        json.decodeFromString<MutationResponse>(response)
        load(model, state, paymentMethods)
    } catch (e: Throwable) { model.report(e) } finally { setSaving(saving, false) }
}

private fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Body of the settings list: tenant card, owner-only access, day start, payment
// and option cards, and the integrations card.
@Composable
private fun LazyItemScope.SettingsItem(
    scope: CoroutineScope,
    model: AppViewModel,
    settingsState: MutableState<Loadable<SettingsResponse>>,
    paymentMethodsState: MutableState<List<PaymentMethodItem>?>,
    editState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
) {
    // Keyed on scope and model, so recompositions reuse the same retry lambda unless one of them
    // changes.
    val onRetry = remember<() -> Unit>(scope, model) {
        { scope.launch { settingsScreenRetryLoadJob(model, settingsState, paymentMethodsState) } }
    }
    // The body runs only with a loaded SettingsResponse. Other states are drawn by LoadableContent
    // with onRetry.
    LoadableContent(settingsState.value, onRetry) { settings ->
        TazaCard {
            TazaSectionHeader("Автомойка", icon = TazaIcons.wash)
            TazaLabeledRow("Название", settings.tenant.name)
            TazaDivider()
            TazaLabeledRow("Город", settings.tenant.city ?: "—")
            TazaDivider()
            TazaLabeledRow("Ссылка на 2ГИС", settings.tenant.reviewsUrl ?: "—")
            TazaLabeledRow(
                "Свои отзывы",
                if (settings.tenant.reviewsEnabled) "Собираем" else "Выключены",
            )
            TazaDivider()
            TazaLabeledRow("Ваша роль", if (model.isOwner) "Владелец" else "Администратор")
            // Edit appears only for owners who also have write access.
            if (model.isOwner && model.canWrite) {
                // No keys are needed because editState is the same remembered object for the
                // screen's lifetime.
                val onEdit = remember { { editState.value = true } }
                TazaSecondaryButton("Изменить", onEdit, tone = TazaTone.Accent, compact = true)
            }
        }
        // Access, day start, payment methods, free washes and admin rights are shown only to
        // owners.
        if (model.isOwner) {
            TazaCard {
                TazaSectionHeader("Доступ", icon = TazaIcons.card)
                TazaLabeledRow(
                    "Состояние",
                    accessTitle(settings.billing),
                    valueColor = if (settings.billing.reason != "expired" && settings.billing.reason != "disabled") {
                        Theme.colors.ink
                    } else {
                        Theme.colors.danger
                    },
                )
                // The date row and its divider appear only when accessUntil finds a paid date or a
                // running trial end.
                accessUntil(settings)?.let { until ->
                    TazaDivider()
                    TazaLabeledRow("Доступ до", BusinessDate.title(BusinessDate.string(until)))
                }
                if (settings.billing.reason == "expired" || settings.billing.reason == "disabled") {
                    Text(
                        "Чтобы открыть доступ снова, свяжитесь с нами — контакты в разделе «Ещё».",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The day start card exists only when the server sends a day start. Its onSaved is
            // remembered per model, so the card keeps the same callback across recompositions.
            settings.tenant.dayStart?.let { dayStart ->
                val suggestedDayStart = settings.tenant.suggestedDayStart
                val onSaved = remember<suspend () -> Unit>(model) {
                    { reloadSettings(model, settingsState, paymentMethodsState) }
                }
                DayStartCard(model, dayStart, suggestedDayStart, onSaved)
            }
            // A null list hides the card, while an empty list shows it with the "none yet" text.
            paymentMethodsState.value?.let { methods ->
                val onChanged = remember<suspend () -> Unit>(model) {
                    { loadPaymentMethodsAndReloadBootstrap(model, paymentMethodsState) }
                }
                PaymentMethodsCard(model, methods, onChanged)
            }
            val payFreePromo = settings.tenant.payFreePromo
            val payRewash = settings.tenant.payRewash
            // The free-washes card needs both flags. If either is missing, the whole card is left
            // out.
            if (payFreePromo != null && payRewash != null) {
                TazaCard {
                    PaidWashCardContent(
                        payFreePromo, payRewash, model, scope, savingState, settingsState, paymentMethodsState,
                    )
                }
            }
            TazaCard {
                AdminRightsSection(settings, model, scope, savingState, settingsState, paymentMethodsState)
            }
        } else if (!model.canWrite) {
            ReadOnlyNotice()
        }
        TazaCard {
            TazaSectionHeader("Интеграции", icon = TazaIcons.link)
            // A null Telegram state drops both this row and its divider.
            settings.tenant.telegramConnected?.let { connected ->
                TazaLabeledRow(
                    "Telegram-сводка",
                    if (connected) "Подключена" else "Не подключена",
                    valueColor = if (connected) Theme.colors.ink else Theme.colors.inkSoft,
                )
                TazaDivider()
            }
            // The text comes from the used count and the limit. For example, used 3 and limit 50
            // show "3 из 50 сегодня". The colour is muted only when recognition is off.
            TazaLabeledRow(
                "Распознавание",
                if (settings.recognition.enabled) {
                    "${settings.recognition.used} из ${settings.recognition.limit} сегодня"
                } else {
                    "Отключено"
                },
                valueColor = if (settings.recognition.enabled) null else Theme.colors.inkSoft,
            )
            TazaDivider()
            TazaLabeledRow("Ежемесячных расходов", settings.recurringCount.toString())
            // The hint about linking Telegram is shown to owners only.
            if (model.isOwner) {
                Text(
                    "Подключение Telegram выполняется в веб-версии: там показывается код привязки.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Both toggles show the flags from the loaded settings, not a local copy, so they change only
 * after the save's reload. They are disabled while the shared saving flag is set or the user can't
 * write.
 */
@Composable
private fun ColumnScope.PaidWashCardContent(discountEnabled: Boolean, rewashEnabled: Boolean, model: AppViewModel, scope: CoroutineScope, setRunning: MutableState<Boolean>, settingsState: MutableState<Loadable<SettingsResponse>>, paymentMethods: MutableState<List<PaymentMethodItem>?>) {
    TazaSectionHeader("Бесплатные машины", icon = TazaIcons.percent)
    Text("Клиенту бесплатно, а мойщик работал. Касса и выручка не меняются — меняется только процент мойщику", style = MaterialTheme.typography.bodySmall)
    TazaToggleRow(label = "Акция — мойщику процент от цены", checked = discountEnabled, enabled = !setRunning.value && model.canWrite, onCheckedChange = {
        onDiscountToggled(scope, it, rewashEnabled, model, setRunning, settingsState, paymentMethods)
    }, subtitle = "Скидка до нуля: «10-я мойка бесплатно», подарок, своя акция мойки. Процент считается от цены по прайсу")
    TazaDivider()
    TazaToggleRow(label = "Перемойка по гарантии — мойщику процент", checked = rewashEnabled, enabled = !setRunning.value && model.canWrite, onCheckedChange = {
        onRewashToggled(scope, it, discountEnabled, model, setRunning, settingsState, paymentMethods)
    }, subtitle = "Обычно перемывают свой же брак, и платить за неё не принято. Включите, если у вас иначе")
}

/**
 * Each toggle passes the settings snapshot from this composition along with its new value. All
 * three are disabled while the shared saving flag is set or without write access.
 */
@Composable
private fun ColumnScope.AdminRightsSection(settings: SettingsResponse, model: AppViewModel, scope: CoroutineScope, setRunning: MutableState<Boolean>, settingsState: MutableState<Loadable<SettingsResponse>>, paymentMethods: MutableState<List<PaymentMethodItem>?>) {
    TazaSectionHeader("Права для новых приглашений", icon = TazaIcons.key)
    TazaToggleRow(label = "Видит финансы", checked = settings.tenant.adminSeesFinance, enabled = !setRunning.value && model.canWrite, onCheckedChange = {
        onAdminFinanceToggled(scope, it, settings, model, setRunning, settingsState, paymentMethods)
    }, subtitle = "Отчёт, зарплата, расходы и авансы")
    TazaDivider()
    TazaToggleRow(label = "Ведёт сотрудников", checked = settings.tenant.adminManagesStaff, enabled = !setRunning.value && model.canWrite, onCheckedChange = {
        onAdminStaffToggled(scope, it, settings, model, setRunning, settingsState, paymentMethods)
    }, subtitle = "Добавляет мойщиков и правит их данные")
    TazaDivider()
    TazaToggleRow(label = "Выгружает XLSX", checked = settings.tenant.adminCanExport, enabled = !setRunning.value && model.canWrite, onCheckedChange = {
        onAdminExportToggled(scope, it, settings, model, setRunning, settingsState, paymentMethods)
    }, subtitle = "Уносит базу мойки файлом — решается отдельно от финансов")
    Text("Это то, что предлагается новому приглашению. Права каждого администратора правятся на его карточке в «Сотрудниках» — они проверяются на сервере при каждом запросе.", style = MaterialTheme.typography.bodySmall)
}

private fun launchPaidWashLoad(scope: CoroutineScope, model: AppViewModel, settingsState: MutableState<Loadable<SettingsResponse>>, paymentMethods: MutableState<List<PaymentMethodItem>?>) {
    scope.launch { load(model, settingsState, paymentMethods) }
}

// Both paid-wash flags are saved together, so each toggle passes the other flag's current value.
private fun onDiscountToggled(scope: CoroutineScope, checked: Boolean, rewashEnabled: Boolean, model: AppViewModel, setRunning: MutableState<Boolean>, settingsState: MutableState<Loadable<SettingsResponse>>, paymentMethods: MutableState<List<PaymentMethodItem>?>) {
    scope.launch { saveFreeWashesPromo(checked, rewashEnabled, model, setRunning, settingsState, paymentMethods) }
}

private fun onRewashToggled(scope: CoroutineScope, checked: Boolean, discountEnabled: Boolean, model: AppViewModel, setRunning: MutableState<Boolean>, settingsState: MutableState<Loadable<SettingsResponse>>, paymentMethods: MutableState<List<PaymentMethodItem>?>) {
    scope.launch { saveFreeWashesRewash(discountEnabled, checked, model, setRunning, settingsState, paymentMethods) }
}

private fun onAdminFinanceToggled(scope: CoroutineScope, checked: Boolean, settings: SettingsResponse, model: AppViewModel, setRunning: MutableState<Boolean>, settingsState: MutableState<Loadable<SettingsResponse>>, paymentMethods: MutableState<List<PaymentMethodItem>?>) {
    scope.launch { savePermissionsSeesFinance(checked, settings, model, setRunning, settingsState, paymentMethods) }
}

private fun onAdminStaffToggled(scope: CoroutineScope, checked: Boolean, settings: SettingsResponse, model: AppViewModel, setRunning: MutableState<Boolean>, settingsState: MutableState<Loadable<SettingsResponse>>, paymentMethods: MutableState<List<PaymentMethodItem>?>) {
    // Unlike the finance toggle, the settings snapshot comes before the checked value here; keep
    // the order matching savePermissionsManagesStaff.
    scope.launch { savePermissionsManagesStaff(settings, checked, model, setRunning, settingsState, paymentMethods) }
}

private fun onAdminExportToggled(scope: CoroutineScope, checked: Boolean, settings: SettingsResponse, model: AppViewModel, setRunning: MutableState<Boolean>, settingsState: MutableState<Loadable<SettingsResponse>>, paymentMethods: MutableState<List<PaymentMethodItem>?>) {
    scope.launch { savePermissionsCanExport(settings, checked, model, setRunning, settingsState, paymentMethods) }
}

private fun resetSettings(scope: CoroutineScope, setConfirmReset: MutableState<Boolean>, model: AppViewModel, setRunningState: MutableState<Boolean>, setMessageState: MutableState<String?>) {
    // The confirmation flag is cleared before the work starts, so the prompt closes while the
    // reload runs.
    setConfirmReset.value = false
    scope.launch { resetSettingsUpdate(model, setRunningState, setMessageState) }
}

// Drops what was changed locally by reading the tenant's settings from the server again.
private suspend fun resetSettingsUpdate(model: AppViewModel, running: MutableState<Boolean>, message: MutableState<String?>) {
    // running brackets the reload. On success the message is cleared; on failure it shows the
    // handler's text, which can be null and then shows nothing.
    running.value = true
    try {
        model.reloadBootstrap()
        message.value = null
    } catch (e: Throwable) {
        message.value = model.handle(e)
    } finally {
        running.value = false
    }
}

@Composable
private fun DayStartCard(
    model: AppViewModel,
    saved: Int,
    suggested: Int?,
    onSaved: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the saved value. When a reload brings a new day start, the field resets to it and
    // any unsaved edit is dropped.
    var time by remember(saved) { mutableStateOf(BusinessDate.clock(saved)) }
    // The saving, saved and error holders are remembered without keys, so a save outlives
    // recompositions and still reaches the same states.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val savedFlagState = remember { mutableStateOf(false) }
    var savedFlag by savedFlagState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Can be null when the time text doesn't parse. A null here disables Save, and the click
    // handler returns early on it as well.
    val currentMinutes = BusinessDate.minutes(time)
    TazaCard {
        TazaSectionHeader("Рабочие сутки", icon = TazaIcons.schedule)
        Text(
            "С какого часа начинается новый день. Мойка работает до 01:00 — поставьте начало первой смены, например 09:00: машины после полуночи останутся во вчерашней сводке",
            style = MaterialTheme.typography.bodySmall,
        )
        // Any edit hides the "saved" note, so the note always refers to the value now shown.
        TimeRow("Новый день с", time) {
            time = it
            savedFlag = false
        }
        // The suggestion button appears only when the suggested time's text differs from the
        // field. Picking it fills the field but doesn't save it.
        if (suggested != null && BusinessDate.clock(suggested) != time) {
            TazaSecondaryButton(
                "Как у первой смены · ${BusinessDate.clock(suggested)}",
                onClick = {
                    time = BusinessDate.clock(suggested)
                    savedFlag = false
                },
                fullWidth = true,
            )
        }
        // Save is disabled while saving, without write access, for an unparsable time, or when the
        // parsed minutes equal the saved ones. The saving flag is set before launch, so a second
        // tap can't start another job.
        TazaPrimaryButton(
            title = "Сохранить",
            onClick = {
                val value = currentMinutes ?: return@TazaPrimaryButton
                saving = true
                scope.launch {
                    // The states let the task update this card's error, saved and saving state
                    // after the card has recomposed.
                    dayStartSaveJob(model, value, onSaved, errorState, savedFlagState, savingState)
                }
            },
            enabled = !saving && model.canWrite && currentMinutes != null && currentMinutes != saved,
            loading = saving,
        )
        // Stays visible until the next edit or suggestion pick clears it.
        if (savedFlag) {
            Text(
                "Сохранено. Сводка, лента и отчёт считают сутки с этого часа",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        error?.let { TazaNotice(it, TazaIcons.warning, tone = TazaTone.Danger) }
    }
}

@Composable
private fun PaymentMethodsCard(
    model: AppViewModel,
    methods: List<PaymentMethodItem>,
    onChanged: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The name field, busy flag and error belong to this card. One busy flag covers every row, so
    // any running action disables all toggles, deletes and the add button.
    val nameField = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    TazaCard {
        TazaSectionHeader(title = "Свои способы оплаты", icon = TazaIcons.building)
        Text(
            text = "Кроме нала, Kaspi и безнала. Например, «Фирма» — машины по " +
                "договору с компанией: это выручка и процент мойщику, но не деньги " +
                "в кассе смены. В сводке и отчёте — отдельной строкой",
            style = MaterialTheme.typography.bodySmall,
        )

        if (methods.isEmpty()) {
            Text(
                text = "Своих способов пока нет",
                style = MaterialTheme.typography.bodySmall,
                color = Theme.colors.inkFaint,
            )
        }

        methods.forEach { method ->
            TazaDivider()
            // Flipping the toggle runs the change through performPaymentAction, which reloads the
            // list through onChanged when it succeeds.
            TazaToggleRow(
                label = method.name,
                checked = method.isActive,
                onCheckedChange = { on ->
                    performPaymentAction(
                        scope,
                        busy,
                        {
                            // The name is sent unchanged along with the new active flag.
                            paymentMethodToggleJob(model, method, on)
                        },
                        model,
                        error,
                        onChanged,
                    )
                },
                enabled = !isBusy(busy) && model.canWrite,
                subtitle = "В выборе оплаты",
            )
            // Deletion runs through the same busy and error handling as the toggle.
            TazaGhostButton(
                title = "Удалить",
                onClick = {
                    performPaymentAction(
                        scope,
                        busy,
                        {
                            paymentMethodDeleteJob(model, method)
                        },
                        model,
                        error,
                        onChanged,
                    )
                },
                tone = TazaTone.Danger,
                enabled = !isBusy(busy) && model.canWrite,
            )
        }

        TazaDivider()
        TazaFormField(label = "Название") {
            TazaTextField(
                value = readName(nameField),
                onValueChange = { if (it.length <= 40) nameField.value = it },
                placeholder = "Например, Фирма",
            )
        }
        TazaSecondaryButton(
            title = "Добавить",
            onClick = {
                val cleaned = readName(nameField).trim()
                performPaymentAction(
                    scope,
                    busy,
                    {
                        paymentMethodCreateJob(model, cleaned, nameField)
                        // The field is cleared only when the create job returns without throwing.
                        // After a failure the typed name stays for another try.
                        nameField.value = ""
                    },
                    model,
                    error,
                    onChanged,
                )
            },
            tone = TazaTone.Accent,
            enabled = !isBusy(busy) && model.canWrite && readName(nameField).isNotBlank(),
            fullWidth = true,
        )

        // Shows the last action's error until a later action succeeds.
        readError(error)?.let { TazaNotice(text = it, tone = TazaTone.Danger, icon = TazaIcons.warning) }
    }
}

private fun readName(state: MutableState<String>): String = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

// Пока действие идёт, карточка занята. После успеха ошибка сбрасывается и список
// обновляется; при сбое показывается текст, который вернул обработчик модели.
private fun performPaymentAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    action: suspend () -> Unit,
    model: AppViewModel,
    error: MutableState<String?>,
    onSuccess: suspend () -> Unit,
) {
    // busy is set synchronously, before the coroutine starts, so the buttons disable on the same
    // frame as the tap.
    setBusy(busy, true)
    scope.launch {
        try {
            action()
            // The error is cleared before onSuccess. If onSuccess throws, the catch shows its
            // message even though the action itself went through.
            setError(error, null)
            onSuccess()
        } catch (cause: Throwable) {
            val message = model.handle(cause)
            // An empty or null message leaves no notice. busy is cleared in finally for every
            // outcome.
            setError(error, message?.takeIf { it.isNotEmpty() })
        } finally {
            setBusy(busy, false)
        }
    }
}

// Contents of the wash form sheet: name, city, 2GIS link and the review toggle in one card,
// followed by an error notice when there is one.
@Composable
private fun ColumnScope.WashFormSheetContent(
    washName: MutableState<String>,
    washCity: MutableState<String>,
    source2gisUrl: MutableState<String>,
    collectOwnReviews: MutableState<Boolean>,
    washFormError: MutableState<String?>,
) {
    // Each field writes straight into the state that WashFormSheet owns, so the sheet's Save reads
    // the latest input. Unlike the payment-method name, these fields have no length cap.
    TazaCard {
        TazaFormField("Название") {
            TazaTextField(
                value = washName.value,
                onValueChange = { washName.value = it },
                placeholder = "Название автомойки",
            )
        }
        TazaFormField("Город") {
            TazaTextField(
                value = washCity.value,
                onValueChange = { washCity.value = it },
                placeholder = "Необязательно",
            )
        }
        TazaFormField(
            "Ссылка на 2ГИС",
            hint = "Подставляется в сообщение «машина готова» в WhatsApp. Пусто — абзац про отзыв не отправляется.",
        ) {
            TazaTextField(
                value = source2gisUrl.value,
                onValueChange = { source2gisUrl.value = it },
                placeholder = "https://2gis.kz/astana/firm/...",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
        }
        TazaToggleRow(
            "Собирать свои отзывы",
            collectOwnReviews.value,
            { collectOwnReviews.value = it },
            subtitle = "В сообщение «машина готова» добавится ссылка: клиент ставит мойщику звёзды и пишет комментарий. Выключено — ссылка не отправляется и старые ссылки перестают открываться.",
        )
    }
    // The error notice sits outside the card, below all the fields.
    washFormError.value?.let { message ->
        TazaNotice(message, TazaIcons.warning, tone = TazaTone.Danger)
    }
}
