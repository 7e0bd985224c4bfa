package kz.seltetia.android.feature.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.feature.finance.TimeRow

@Composable
private fun DayStartCard(
    model: AppViewModel,
    saved: Int,
    suggested: Int?,
    onSaved: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on saved, so after a successful save and refresh the field resets to the stored value;
    // without the key a stale edit would survive the new saved value.
    var time by remember(saved) { mutableStateOf(BusinessDate.clock(saved)) }
    var saving by remember { mutableStateOf(false) }
    var savedFlag by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Null while the field does not parse as a time; that disables Save and the click handler
    // returns early instead of sending a bad value.
    val currentMinutes = BusinessDate.minutes(time)
    TazaCard {
        TazaSectionHeader("Рабочие сутки", icon = TazaIcons.schedule)
        Text(
            "С какого часа начинается новый день. Мойка работает до 01:00 — поставьте начало первой смены, например 09:00: машины после полуночи останутся во вчерашней сводке",
            style = MaterialTheme.typography.bodySmall,
        )
        // Any edit clears the saved notice, since it would no longer describe the value shown.
        TimeRow("Новый день с", time) {
            time = it
            savedFlag = false
        }
        // The suggestion button is hidden when it would change nothing, so it only appears when
        // the first shift's start differs from the field.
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
        // Enabled only when a change is pending: not saving, the user can write, the time parses
        // and it differs from the stored minutes.
        TazaPrimaryButton(
            text = "Сохранить",
            onClick = {
                val value = currentMinutes ?: return@TazaPrimaryButton
                saving = true
                scope.launch {
                    // The callbacks let the task update this card's error, saved and saving state
                    // after the card has recomposed.
                    saveDayStartTask(model, value, onSaved, { error = it }, { savedFlag = it }, { saving = it })
                }
            },
            enabled = !saving && model.canWrite && currentMinutes != null && currentMinutes != saved,
            loading = saving,
        )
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
    // Held here rather than in the list so the typed name survives recomposition while a request
    // is busy.
    var newName by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    TazaCard {
        paymentMethodsContent(
            methods,
            scope,
            onChanged,
            model,
            busy,
            { busy = it },
            error,
            { error = it },
            newName,
            { newName = it },
            this,
        )
    }
}
