/*
 * Two bottom sheets for managing a tenant from the platform side. One records or clears the
 * tenant's paid-until date, optionally with a payment, and the other sends the owner a payment
 * reminder through WhatsApp. The billing sheet keeps its inputs in local Compose state and derives
 * the target date again on every recomposition. Its primary action builds a PlatformBillingBody
 * inside a coroutine, passes it to onSave, and closes the sheet only when onSave returns true. The
 * reminder sheet prefills editable text from PlatformReminder.message and opens a WhatsApp intent
 * built by TazaPhone.
 */
package kz.seltetia.android.feature.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.time.LocalDate

import kotlinx.coroutines.launch

import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaFilterChip
import kz.seltetia.android.core.designsystem.TazaDatePickerDialog
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaGroupLabel
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaMenuField
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaToggleRow
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.model.parseMoney

/**
 * Sheet «Оплачено до» on the platform. A tariff chip extends the paid-until
 * date by its months, or a date can be picked directly. The paid amount and
 * method are sent along with the new date; an empty or zero amount extends
 * without a payment. «Снять отметку оплаты» clears the paid-until date and
 * never writes an amount.
 */
@Composable
internal fun PlatformBillingSheet(
    tenant: PlatformTenant,
    onDismiss: () -> Unit,
    onSave: suspend (PlatformBillingBody) -> Boolean,
) {
    // The scope belongs to this composition, so a save still running is cancelled if the sheet
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Starts at 1 month. It drives chip selection, the extended date and the plan id. If no tariff
    // has a matching month count, the plan is sent as null.
    var months by remember { mutableStateOf(1) }
    /** Set by the date picker; null while a chip drives the date. */
    var pickedDate by remember { mutableStateOf<LocalDate?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }
    /** The paid sum, prefilled with the first tariff's price. */
    var amount by remember { mutableStateOf(PlatformTariffs.ALL.first().price.toString()) }
    /** Payment method key; Kaspi by default. */
    var method by remember { mutableStateOf("kaspi") }
    /** When set, saving removes the payment mark instead of extending it. */
    var clearing by remember { mutableStateOf(false) }
    // Disables the primary button and shows it as loading while onSave runs, so the button cannot
    // start a second save.
    var isBusy by remember { mutableStateOf(false) }

    // A hand-picked date always wins. Otherwise the date is tenant.paidUntil extended by the
    // chosen months. Tapping a chip sets pickedDate back to null, so the chip's months drive the
    // date again.
    val date = pickedDate ?: PlatformTariffs.extended(tenant.paidUntil, months)

    // The dialog opens on the date currently shown. Confirming stores it in pickedDate, which
    // deselects every chip because their selected state requires pickedDate to be null.
    if (showDatePicker) {
        TazaDatePickerDialog(
            date = date,
            onConfirm = {
                pickedDate = it
                showDatePicker = false
            },
            onDismiss = { showDatePicker = false },
        )
    }

    TazaSheet(
        title = "Оплачено до",
        onDismiss = onDismiss,
        onPrimary = {
            scope.launch {
                isBusy = true
                // The chosen day is sent as the end of that business day. Clearing sends a null
                // paid-until.
                val paidUntil = if (clearing) null else BusinessDate.endOfDay(date)
                val paid = if (clearing) {
                    null
                } else {
                    // Blank or unparsable text, or a parsed value of 0 or less, becomes null. For
                    // example, "" or "0" extends the date without recording a payment.
                    parseMoney(amount)?.takeIf { it > 0L }
                }
                // The method is dropped whenever no sum is sent, so a lone method is never written.
                // The plan is the chosen tariff; clearing sends none.
                val body = PlatformBillingBody(
                    paidUntil = paidUntil,
                    plan = if (clearing) null else PlatformTariffs.ALL.firstOrNull { it.months == months }?.id,
                    amount = paid,
                    method = if (paid == null) null else method,
                )
                // isBusy is reset whatever the result. When onSave returns false the sheet stays
                // open with every input kept, so the user can try again.
                val saved = onSave(body)
                isBusy = false
                if (saved) onDismiss()
            }
        },
        primaryEnabled = !isBusy,
        primaryLoading = isBusy,
    ) {
        TazaCard(padding = TazaSpacing.base) {
            TazaSectionHeader(
                title = tenant.name,
                subtitle = tenant.paidUntil?.let { "Сейчас оплачено до ${BusinessDate.human(it)}" }
                        ?: "Оплаты ещё не было",
                icon = TazaIcons.money,
            )
            TazaGroupLabel("Продлить")
            // A chip tap also turns clearing off and overwrites any amount typed by hand with that
            // tariff's price. A picked date still sends the plan of the last chip chosen, or the
            // 1-month default.
            Row(
                horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip shows as selected only while no date is picked by hand and clearing is
                // off.
                PlatformTariffs.ALL.forEach { t ->
                    TazaFilterChip(
                        label = "${t.title}\n${MoneyText.format(t.price)}",
                        selected = !clearing && pickedDate == null && months == t.months,
                        onClick = {
                            clearing = false
                            pickedDate = null
                            months = t.months
                            amount = t.price.toString()
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Shows the derived date and is disabled while clearing, because no date is sent in
            // that mode.
            TazaFormField(label = "Или выберите дату") {
                TazaSecondaryButton(
                    title = BusinessDate.human(date),
                    icon = TazaIcons.calendar,
                    onClick = { showDatePicker = true },
                    enabled = !clearing,
                )
            }
        }
        // The amount and method stay in state while this card is hidden. Turning clearing off
        // shows the earlier values again, but saving while clearing ignores them.
        if (!clearing) {
            TazaCard(padding = TazaSpacing.base) {
                TazaFormField(
                    label = "Сколько заплатил",
                    hint = "Поставлена цена выбранного срока. Пусто или 0 — продление без платежа",
                ) {
                    TazaTextField(
                        value = amount,
                        onValueChange = { amount = it },
                        placeholder = "0",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                TazaFormField(label = "Чем заплатил") {
                    TazaMenuField(
                        options = listOf(
                            "kaspi" to "Kaspi",
                            "invoice" to "Счёт",
                            "cash" to "Наличные",
                        ),
                        selected = method,
                        onValueChange = { method = it },
                    )
                }
            }
        }
        // Turning the toggle on does not reset months or pickedDate, so turning it off returns to
        // the previous selection.
        TazaCard {
            TazaToggleRow(
                label = "Снять отметку оплаты",
                checked = clearing,
                onCheckedChange = { clearing = it },
                subtitle = "Мойка вернётся в состояние «не оплачено» и перейдёт в режим чтения",
            )
        }
    }
}

/**
 * Lets the operator edit a reminder message and then open WhatsApp addressed to the tenant owner's
 * phone. The sheet closes after the tap even when no chat could be opened.
 */
@Composable
internal fun PlatformRemindSheet(
    tenant: PlatformTenant,
    paymentDetails: String?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Computed once when the sheet enters composition, with no key. Later changes to tenant or
    // paymentDetails do not rewrite the text, and the user's edits survive recomposition.
    var messageText by remember { mutableStateOf(PlatformReminder.message(tenant, paymentDetails)) }
    // A null or empty phone disables the primary button, and the same check guards the launch.
    val ownerPhone = tenant.ownerPhone
    TazaSheet(
        title = "Напомнить об оплате",
        onDismiss = onDismiss,
        onPrimary = {
            if (!ownerPhone.isNullOrEmpty()) {
                // runCatching swallows a launch failure, such as no app being able to handle the
                // intent, and the sheet is dismissed anyway.
                runCatching { context.startActivity(TazaPhone.whatsAppIntent(ownerPhone, messageText)) }
            }
            onDismiss()
        },
        primaryLabel = "Открыть WhatsApp",
        primaryEnabled = !ownerPhone.isNullOrEmpty() && messageText.isNotBlank(),
    ) {
        TazaCard(padding = TazaSpacing.base) {
            // When an owner name exists but the phone is null, an empty string is formatted in
            // place of the number.
            TazaSectionHeader(
                title = tenant.name,
                subtitle = if (tenant.ownerName == null) "Владелец не записан"
                else "${tenant.ownerName} · ${TazaPhone.format(ownerPhone ?: "")}",
                icon = TazaIcons.message,
            )
            TazaFormField(
                label = "Сообщение",
                hint = "Уйдёт как есть — можно поправить",
            ) {
                TazaTextField(
                    value = messageText,
                    onValueChange = { messageText = it },
                    singleLine = false,
                    minHeight = 220.dp,
                )
            }
        }
        // The warning appears whenever paymentDetails is null or blank, and the user can still
        // send the message.
        if (paymentDetails.isNullOrBlank()) {
            TazaNotice(
                text = "Реквизиты не заданы — в сообщении их не будет. Задать можно в настройках платформы.",
                icon = TazaIcons.info,
                tone = TazaTone.Warning,
            )
        }
    }
}
