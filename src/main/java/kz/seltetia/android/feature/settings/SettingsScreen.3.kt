package kz.seltetia.android.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.ReadOnlyNotice
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.SettingsResponse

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
    val onRetry = remember(scope, model) {
        { retrySettings(scope, model, settingsState, paymentMethodsState) }
    }
    LoadableContent(settingsState.value, onRetry) { settings ->
        TazaCard {
            TazaSectionHeader("Автомойка", icon = TazaIcons.Wash)
            TazaLabeledRow("Название", settings.tenant.name)
            TazaDivider()
            // A missing city is shown as a dash rather than an empty row.
            TazaLabeledRow("Город", settings.tenant.city ?: "—")
            TazaDivider()
            TazaLabeledRow("Ссылка на 2ГИС", settings.tenant.reviewsUrl ?: "—")
            TazaLabeledRow(
                "Свои отзывы",
                if (settings.tenant.reviewsEnabled) "Собираем" else "Выключены",
            )
            TazaDivider()
            TazaLabeledRow("Ваша роль", if (model.isOwner) "Владелец" else "Администратор")
            // Editing needs both owner role and write access; a read-only owner sees the tenant
            // data but gets no edit button.
            if (model.isOwner && model.canWrite) {
                val onEdit = remember { { editState.value = true } }
                TazaSecondaryButton("Изменить", onEdit, tone = TazaTone.Accent, compact = true)
            }
        }
        // Non-owners skip the access, day start, payment and option cards entirely; only a
        // non-owner without write access gets the read-only notice instead.
        if (model.isOwner) {
            TazaCard {
                TazaSectionHeader("Доступ", icon = TazaIcons.Card)
                TazaLabeledRow(
                    "Состояние",
                    accessTitle(settings.billing),
                    valueColor = if (settings.billing.reason != "expired" && settings.billing.reason != "disabled") {
                        Theme.colors.ink
                    } else {
                        Theme.colors.danger
                    },
                )
                // The "Доступ до" row and its divider appear only when accessUntil yields a date,
                // so a missing date leaves no stray divider.
                accessUntil(settings)?.let { until ->
                    TazaDivider()
                    TazaLabeledRow("Доступ до", BusinessDate.title(BusinessDate.string(until)))
                }
                // This check must match the colour rule above, so the contact hint appears exactly
                // when the state is shown in the danger colour.
                if (settings.billing.reason == "expired" || settings.billing.reason == "disabled") {
                    Text(
                        "Чтобы открыть доступ снова, свяжитесь с нами — контакты в разделе «Ещё».",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // A null day start hides the card, so the suggested value alone never produces it.
            settings.tenant.dayStart?.let { dayStart ->
                val suggestedDayStart = settings.tenant.suggestedDayStart
                // Keyed on the model so the reload lambda keeps its identity across recompositions
                // and the card does not see a new callback on every frame.
                val onSaved = remember<suspend () -> Unit>(model) {
                    { reloadSettings(model, settingsState, paymentMethodsState) }
                }
                DayStartCard(model, dayStart, suggestedDayStart, onSaved)
            }
            // Null means the payment methods are not loaded, and the card stays hidden; an empty
            // list still shows the card.
            paymentMethodsState.value?.let { methods ->
                val onChanged = remember<suspend () -> Unit>(model) {
                    { reloadPaymentMethods(model, paymentMethodsState) }
                }
                PaymentMethodsCard(model, methods, onChanged)
            }
            val payFreePromo = settings.tenant.payFreePromo
            val payRewash = settings.tenant.payRewash
            // The payment rules card needs both flags; if either is null it is hidden rather than
            // shown with a guessed default.
            if (payFreePromo != null && payRewash != null) {
                TazaCard {
                    PaymentRulesCardContent(
                        payFreePromo, model, scope, payRewash, savingState, settingsState, paymentMethodsState,
                    )
                }
            }
            TazaCard {
                TenantCardContent(settings, model, scope, savingState, settingsState, paymentMethodsState)
            }
        } else if (!model.canWrite) {
            ReadOnlyNotice()
        }
        TazaCard {
            TazaSectionHeader("Интеграции", icon = TazaIcons.Link)
            // A null Telegram status hides the row and its divider; only false shows "Не
            // подключена".
            settings.tenant.telegramConnected?.let { connected ->
                TazaLabeledRow(
                    "Telegram-сводка",
                    if (connected) "Подключена" else "Не подключена",
                    valueColor = if (connected) Theme.colors.ink else Theme.colors.inkSoft,
                )
                TazaDivider()
            }
            // Usage figures are shown only when recognition is enabled, for example "3 из 50
            // сегодня"; otherwise the counts are not displayed.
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
            if (model.isOwner) {
                Text(
                    "Подключение Telegram выполняется в веб-версии: там показывается код привязки.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
