package kz.seltetia.android.feature.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.ktor.http.HttpMethod
import java.util.Locale
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.TazaPhone
import kotlinx.coroutines.launch

/** Экран мойки. */
@Composable
private fun PlatformTenantScreen(model: AppViewModel, platform: PlatformModel, initial: PlatformTenant, onBack: () -> Unit, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<Loadable<PlatformTenant>>(Loadable.Loaded(initial)) }
    // Реквизиты для напоминания об оплате.
    var settings by remember { mutableStateOf<PlatformSettings?>(null) }
    var billingSheet by remember { mutableStateOf<Boolean>(false) }
    var remindSheet by remember { mutableStateOf<Boolean>(false) }
    var contactSheet by remember { mutableStateOf<Boolean>(false) }
    var confirmDisable by remember { mutableStateOf<Boolean>(false) }
    var confirmOwner by remember { mutableStateOf<Boolean>(false) }
    var confirmDelete by remember { mutableStateOf<Boolean>(false) }
    // То, что пользователь впечатал сам. Кнопка «удалить» включается только
    // когда это совпало с названием мойки (без учёта регистра и пробелов по краям).
    var typedName by remember { mutableStateOf<String>("") }
    var busy by remember { mutableStateOf<Boolean>(false) }
    // Пока свежая версия не загружена, показываем исходную.
    val tenant = state.valueOrNull ?: initial

    // Replaces state with whatever loadTenant returns, so a result without a value makes the
    // screen fall back to initial.
    suspend fun load() {
        state = platform.loadTenant(initial.id, model)
    }

    // Меняет мойку; пока запрос идёт, кнопки выключены.
    suspend fun patch(block: suspend () -> PlatformTenant): Boolean {
        busy = true
        return try {
            // The server's returned tenant replaces the current state directly, with no separate
            // reload.
            state = Loadable.Loaded(block())
            onChanged()
            true
        } catch (e: Exception) {
            model.showError(e)
            false
        } finally {
            busy = false
        }
    }

    // This is keyed on initial.id, so it reruns only when a different tenant is passed in.
    LaunchedEffect(initial.id) {
        load()
        // Settings are fetched at most once per screen instance. Any failure in the request or in
        // decoding leaves them null, so the remind sheet then gets null payment details. Refresh
        // does not retry this.
        if ((settings == null)) {
            settings = runCatching {
                val raw = platform.api.sendText(HttpMethod.Get, "/settings", emptyMap(), null)
                platform.api.json.decodeFromString<PlatformSettings>(PlatformSettings.serializer(), raw)
            }.getOrNull()
        }
    }
    // Pull-to-refresh reloads only the tenant, not the settings.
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
                if (tenant.needsCall) {
                    TazaNotice("Этой мойке нужен звонок сегодня", TazaIcons.phoneCall, tone = TazaTone.Warning)
                }
            }
        }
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
                TazaSectionHeader("Владелец", icon = TazaIcons.phoneCall)
                TazaLabeledRow("Телефон", (tenant.ownerPhone?.let { TazaPhone.format(it) } ?: "—"))
                TazaSecondaryButton("Контакты", { contactSheet = true }, tone = TazaTone.Accent, enabled = !busy)
                TazaSecondaryButton("Подтвердить номер", { confirmOwner = true }, tone = TazaTone.Accent, enabled = !busy)
                TazaSecondaryButton("Напомнить об оплате", { remindSheet = true }, tone = TazaTone.Accent, enabled = !busy)
            }
        }
        item {
            TazaCard(spacing = TazaSpacing.base) {
                TazaSectionHeader("Оплата", icon = TazaIcons.money)
                val paidUntil = tenant.paidUntil
                val paidText = (paidUntil?.let { BusinessDate.human(it) } ?: "—")
                TazaLabeledRow("Оплачено до", paidText)
                val trialEndsAt = tenant.trialEndsAt
                if (trialEndsAt != null) {
                    TazaLabeledRow("Бесплатно до", BusinessDate.human(trialEndsAt))
                }
                TazaPrimaryButton("Отметить оплату", { billingSheet = true }, enabled = !busy)
            }
        }
        // The payments card is hidden when the list is null or empty.
        tenant.payments?.takeIf { it.isNotEmpty() }?.let { payments ->
            item {
                TazaCard(spacing = TazaSpacing.snug) {
                    TazaSectionHeader("Платежи", subtitle = paymentsSubtitle(tenant), icon = TazaIcons.download)
                    payments.forEach {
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
                // A missing daysSilent counts as 99 and is therefore coloured red. Otherwise the
                // threshold is 3: for example, 2 days stays plain and 3 days turns red.
                val silentColor: Color? = (if ((silentDays ?: 99) >= 3) Theme.colors.danger else null)
                TazaLabeledRow("Последняя машина", lastOrderText, valueColor = silentColor)
                val lastSeenAt = tenant.lastSeenAt
                val lastSeenText = (lastSeenAt?.let { BusinessDate.human(it) } ?: "не заходили")
                val awayDays = tenant.daysAway
                // Same rule as above with a 7-day threshold, and a missing daysAway also counts as
                // 99.
                val awayColor: Color? = (if ((awayDays ?: 99) >= 7) Theme.colors.danger else null)
                TazaLabeledRow("Последний вход", lastSeenText, valueColor = awayColor)
                val lastClosedText = (tenant.lastClosedPeriodEnd?.let { BusinessDate.human(it) } ?: "не закрывали")
                // Highlighted only when churn contains MonthOpen, independent of the date shown.
                val monthColor: Color? = (if (tenant.churn.contains(PlatformChurn.MonthOpen)) Theme.colors.warning else null)
                TazaLabeledRow("Месяц закрыт до", lastClosedText, valueColor = monthColor)
                TazaLabeledRow("Людей в мойке", tenant.userCount.toString(), numeric = true)
                TazaDivider()
                Readiness("Прайс заведён", tenant.hasPricing)
                Readiness("Мойщики заведены", tenant.hasEmployees)
                Readiness("Сводка в Telegram", tenant.hasTelegram)
            }
        }
        // As with payments, a null or empty audit list hides the card.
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
                if (tenant.isActive) {
                    TazaSecondaryButton("Выключить мойку", { confirmDisable = true }, tone = TazaTone.Danger, enabled = !busy)
                } else {
                    Text("Мойка выключена: вход закрыт всем её людям.", color = Theme.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
                    // All mutations use initial.id, which never changes while this instance is
                    // alive.
                    TazaSecondaryButton("Включить обратно", { scope.launch { patch { platform.setActive(initial.id, true) } } }, tone = TazaTone.Accent, enabled = !busy)
                }
            }
        }
        item {
            TazaCard(spacing = TazaSpacing.snug) {
                TazaSectionHeader("Корзина", subtitle = "Сюда мойки попадают сами через неделю после кончившегося пробного периода — и вручную, если вы их выключили", icon = TazaIcons.delete)
                if (tenant.inTrash) {
                    // A non-null trashedAt means the tenant was trashed by hand. Otherwise it is
                    // treated as trashed by term, and the trial end date is shown when it is
                    // known.
                    val trashed = (if (tenant.trashedAt != null) "Положили в корзину вручную." else (if (tenant.trialEndsAt != null) ("В корзине по сроку: пробный период кончился " + BusinessDate.human(tenant.trialEndsAt) + ".") else "В корзине по сроку."))
                    Text(trashed, color = Theme.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
                    // Restore is offered only for tenants trashed by hand. Tenants trashed by term
                    // have no restore button here.
                    if (tenant.trashedAt != null) {
                        TazaSecondaryButton("Вернуть из корзины", { scope.launch { patch { platform.restoreFromTrash(initial.id) } } }, tone = TazaTone.Accent, enabled = !busy)
                    }
                    TazaDivider()
                    Text("Пропадут машины, зарплата, расходы, клиенты и вся история. Отменить будет нельзя и восстановить неоткуда. Останутся только название мойки и телефон владельца — чтобы было кому позвонить.", color = Theme.colors.danger, style = MaterialTheme.typography.bodySmall)
                    TazaTextField(typedName, { typedName = it }, placeholder = "Введите название мойки", leadingIcon = TazaIcons.edit)
                    // Deletion is enabled only when the typed text matches the name after trimming
                    // and lowercasing both sides. Locale.ROOT keeps the lowercasing the same on
                    // every device language. For example, "  Aqua " matches "aqua". typedName
                    // itself is later sent to deleteTenant as typed, untrimmed.
                    TazaSecondaryButton("Удалить навсегда", { confirmDelete = true }, tone = TazaTone.Danger, enabled = (!busy) && (typedName.trim().lowercase(Locale.ROOT) == tenant.name.trim().lowercase(Locale.ROOT)))
                } else {
                    // Moving to the trash is offered only for disabled tenants. For active ones
                    // only the hint is shown.
                    if (tenant.isActive) {
                        Text("Сначала выключите мойку — в корзину кладут только выключенные.", color = Theme.colors.inkFaint, style = MaterialTheme.typography.bodySmall)
                    } else {
                        TazaSecondaryButton("В корзину", { scope.launch { patch { platform.moveToTrash(initial.id) } } }, tone = TazaTone.Accent, enabled = !busy)
                    }
                }
            }
        }
    }
    if (billingSheet) {
        // The sheet receives patch's Boolean result, so it can react to whether billing succeeded.
        PlatformBillingSheet(tenant, { billingSheet = false }) { body -> patch { platform.billing(initial.id, body) } }
    }
    if (remindSheet) {
        PlatformRemindSheet(tenant, settings?.paymentDetails, { remindSheet = false })
    }
    if (contactSheet) {
        // Same contract as the billing sheet.
        PlatformContactSheet(tenant, { contactSheet = false }) { body -> patch { platform.contact(initial.id, body) } }
    }
    if (confirmDisable) {
        TazaConfirmDialog("Выключить мойку «${tenant.name}»?", "Люди потеряют доступ на следующем же запросе — и в приложении, и в вебе. Данные останутся, выгрузка продолжит работать.", "Выключить", { scope.launch { patch { platform.setActive(initial.id, false) } } }, { confirmDisable = false })
    }
    if (confirmDelete) {
        TazaConfirmDialog("Удалить «${tenant.name}» навсегда?", "Данные пропадут без возможности вернуть. Останутся название мойки и телефон владельца.", "Удалить навсегда", {
            // Deletion does not go through patch, so busy is never set here. On success the screen
            // calls onChanged and then leaves through onBack instead of reloading. On failure it
            // shows the error and stays open.
            scope.launch {
                try {
                    platform.deleteTenant(initial.id, typedName)
                    onChanged()
                    onBack()
                } catch (e: Exception) {
                    model.showError(e)
                }
            }
        }, { confirmDelete = false })
    }
    if (confirmOwner) {
        // With no owner phone the number part of the text is left empty.
        TazaConfirmDialog("Вы говорили с владельцем?", "Номер " + (tenant.ownerPhone?.let { TazaPhone.format(it) } ?: "") + " станет подтверждённым, и с этой минуты пойдут 7 бесплатных дней.", "Да, номер его", { scope.launch { patch { platform.confirmOwner(initial.id) } } }, { confirmOwner = false })
    }
}
