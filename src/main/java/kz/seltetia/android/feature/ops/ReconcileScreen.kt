/*
 * Lets the user reconcile a pending shift by entering the counted totals for cash, Kaspi and card,
 * then compares them live with the expected totals and submits them. Each keystroke updates
 * saveable text state, which ShiftReconcile.amount turns into a CashByMethod; ShiftReconcile.diff
 * turns that into the discrepancy shown under the fields. On submit, the same amounts and comment
 * go to model.reconcileShift, and any string it returns appears as an error notice.
 * ReconcileAmount is the stateless per-method field, and a separate button opens a confirmed
 * logout.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.nilIfBlank
import kz.seltetia.android.core.network.CashByMethod
import kz.seltetia.android.core.network.PendingReconcile

/**
 * The pending shift supplies both the expected totals and the shiftId that keys the saved input,
 * so the form belongs to one shift at a time.
 */
@Composable
fun ReconcileScreen(model: AppViewModel, pending: PendingReconcile) {
    val scope = rememberCoroutineScope()
    // The inputs are saveable and keyed on pending.shiftId, so they survive recreation but start
    // empty again when a different shift becomes pending.
    var cashInput by rememberSaveable(pending.shiftId) { mutableStateOf("") }
    var kaspiInput by rememberSaveable(pending.shiftId) { mutableStateOf("") }
    var cardInput by rememberSaveable(pending.shiftId) { mutableStateOf("") }
    var comment by rememberSaveable(pending.shiftId) { mutableStateOf("") }
    // These use plain remember, so the saving, error and dialog flags go back to their defaults
    // after recreation.
    var saving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var showLogoutDialog by remember { mutableStateOf(false) }

    // This is recomputed on every recomposition from the current text, so the displayed difference
    // always matches the amounts a tap would submit.
    val actual = CashByMethod(
        cash = ShiftReconcile.amount(cashInput),
        kaspi = ShiftReconcile.amount(kaspiInput),
        card = ShiftReconcile.amount(cardInput),
    )
    val expected = pending.expected
    // The only use of diff here is its text and whether it equals 0L, which picks the colour.
    val diff = ShiftReconcile.diff(actual, expected)

    // The system-bar and IME insets keep the form clear of the keyboard, and verticalScroll lets
    // the shrunken area still reach the button.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = TazaSpacing.loose, vertical = TazaSpacing.wide),
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.base),
    ) {
        TazaCard(padding = TazaSpacing.loose) {
            Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                Text("Сверьте кассу", color = Theme.colors.ink, style = MaterialTheme.typography.titleLarge)
                Text(
                    ShiftReconcile.hint(pending),
                    color = Theme.colors.inkSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The notice appears only while errorMessage is non-null, and each new submit clears
            // it first.
            errorMessage?.let {
                TazaNotice(
                    text = it,
                    icon = TazaIcons.warning,
                    tone = TazaTone.Danger,
                )
            }
            // Each method's field gets its own expected amount, which ReconcileAmount shows as a
            // hint.
            ReconcileAmount(
                label = "Наличных в ящике",
                value = cashInput,
                expected = expected.cash,
                onChange = { cashInput = it },
            )
            ReconcileAmount(
                label = "Итог по выписке Kaspi",
                value = kaspiInput,
                expected = expected.kaspi,
                onChange = { kaspiInput = it },
            )
            ReconcileAmount(
                label = "Итог по карте / безналу",
                value = cardInput,
                expected = expected.card,
                onChange = { cardInput = it },
            )
            // The comment is cut to its first 300 characters on every change, including pasted
            // text.
            TazaFormField(label = "Комментарий (необязательно)") {
                TazaTextField(
                    value = comment,
                    onValueChange = { comment = it.take(300) },
                    singleLine = false,
                    minHeight = 72.dp,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)) {
                Text("Расхождение", color = Theme.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
                // Any nonzero difference, whichever sign ShiftReconcile.signed gives it, is drawn
                // in the danger colour, and exactly zero is drawn in ink.
                Text(
                    text = ShiftReconcile.signed(diff),
                    color = if (diff == 0L) Theme.colors.ink else Theme.colors.danger,
                    style = MaterialTheme.typography.headlineSmall.money(FontWeight.SemiBold),
                )
            }
            // Because enabled is !saving, a second tap cannot start another reconcile while one is
            // in flight.
            TazaPrimaryButton(
                title = "Сверить кассу",
                enabled = !saving,
                loading = saving,
                onClick = {
                    saving = true
                    errorMessage = null
                    scope.launch {
                        // actual and comment are the values captured at tap time. The returned
                        // string, if any, becomes the notice, and a null result leaves the notice
                        // cleared.
                        errorMessage = model.reconcileShift(
                            shiftId = pending.shiftId,
                            actual = actual,
                            comment = comment.nilIfBlank(),
                        )
                        // This runs once reconcileShift returns, and it re-enables the button
                        // whether or not an error came back.
                        saving = false
                    }
                },
            )
        }
        Spacer(Modifier.height(TazaSpacing.snug))
        TazaGhostButton(
            title = "Выйти из аккаунта",
            onClick = { showLogoutDialog = true },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // The dialog sits outside the scrolling Column. Confirming calls logout without resetting
    // showLogoutDialog, and only dismissing closes it here.
    if (showLogoutDialog) {
        TazaConfirmDialog(
            title = "Выйти из аккаунта?",
            message = "Вернётесь на экран входа. Данные мойки останутся на месте.",
            confirmLabel = "Выйти",
            onConfirm = { model.logout() },
            onDismiss = { showLogoutDialog = false },
        )
    }
}

/**
 * The field is stateless: the caller owns the text and receives each filtered value through
 * onChange.
 */
@Composable
internal fun ReconcileAmount(
    label: String,
    value: String,
    expected: Long,
    onChange: (String) -> Unit,
) {
    // The hint formats the expected amount with MoneyText.format, so the user sees the target next
    // to each input.
    TazaFormField(label = label, hint = "Должно быть: ${MoneyText.format(expected)}") {
        // Filtering happens before onChange, so the caller's state never holds non-digits. For
        // example, typing "12 500₸" stores "12500", and pasting sixteen digits keeps only the
        // first twelve.
        TazaTextField(
            value = value,
            // Keep only digits, at most 12 of them
            onValueChange = { onChange(it.filter { c -> c.isDigit() }.take(12)) },
            placeholder = "0",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = MaterialTheme.typography.bodyLarge.money(),
        )
    }
}
