package kz.seltetia.android.feature.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText

private fun churnDetail(t: PlatformTenant, status: PlatformChurn): String? = when (status) {
    PlatformChurn.Deleting -> t.deletionInDays?.let { "Удаляет аккаунт — осталось $it дн." }
    // A null daysAway or daysSilent gets its own "never" text, but a null deletionInDays gives no
    // detail at all.
    PlatformChurn.Away -> t.daysAway?.let { "В приложение не заходят $it дн." } ?: "В приложение не заходили ни разу"
    PlatformChurn.Silent -> t.daysSilent?.let { "Машины не вносят $it дн." } ?: "Ни одной машины"
    else -> null
}

/**
 * A null paymentCount counts as zero payments.
 */
private fun paymentsSubtitle(t: PlatformTenant): String =
    if ((t.paymentCount ?: 0) == 0) "Платежей ещё не было"
    else {
        // A null paidTotal leaves the amount blank, giving "Всего " with nothing after it.
        val total = t.paidTotal?.let(MoneyText::format).orEmpty()
        val since = t.firstPaidAt
        if (since == null) "Всего $total" else "Платит с ${BusinessDate.human(since)} · всего $total"
    }

@Composable
private fun Readiness(title: String, done: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (done) TazaIcons.CheckCircle else TazaIcons.Circle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (done) Theme.colors.brand else Theme.colors.inkFaint
        )
        // weight(1f) lets the title fill the width left after the fixed 18dp icon.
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
    val scope = rememberCoroutineScope()
    // remember has no key, so the fields take the tenant's values once; a later change to tenant
    // does not reset text already in the sheet.
    var phone by remember { mutableStateOf(tenant.ownerPhone.orEmpty()) }
    var note by remember { mutableStateOf(tenant.platformNote.orEmpty()) }
    var saved by remember { mutableStateOf(false) }

    TazaSheet(
        title = "Владелец",
        onDismiss = onDismiss,
        onSave = {
            scope.launch {
                // saved is true only while onSave runs, and canSave = saved.not() blocks a second
                // tap during that time. It is reset before dismissing, so when onSave returns
                // false the sheet stays open with the edits kept for a retry.
                saved = true
                val ok = onSave(PlatformContactBody(phone, note))
                saved = false
                if (ok) onDismiss()
            }
        },
        canSave = saved.not(),
        isSaved = saved,
        content = {
            ContactSection("КОНТАКТ") {
                SheetKeyValueField("Телефон владельца", phone, { phone = it }, KeyboardType.Phone, mask = ::formatKzPhone)
            }
            ContactSection("ЗАМЕТКА") {
                SheetTextArea(
                    note, { note = it },
                    "— что договорились, что нужно сделать, например: по РПН не зашли в Комплайнс",
                )
            }
        },
    )
}
