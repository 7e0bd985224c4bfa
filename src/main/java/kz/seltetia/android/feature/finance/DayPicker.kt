/*
 * Provides form rows for choosing a date, a time of day, and the start and end of a period. Each
 * row keeps its own remembered open flag: tapping the row sets it to show a dialog, and closing
 * the dialog clears it. Picked values go out only through callbacks, so a row shows a new value
 * only after the caller passes it back in. PeriodTimeFields combines the date and time rows and
 * picks which ones to show from its timed and custom flags.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.util.Locale
import kz.seltetia.android.core.designsystem.TazaDatePickerDialog
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaToggleRow
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.Period

@Composable
fun DayPickerRow(label: String, value: LocalDate, modifier: Modifier = Modifier, onChange: (LocalDate) -> Unit) {
    // The flag exists only in this composition; the dialog below receives the lambda that clears
    // it.
    var open by remember { mutableStateOf(false) }

    Row(
        modifier
            .fillMaxWidth()
            .clickable { open = true },
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the label take the spare width, which pushes the date and icon to the
        // right edge.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(text = BusinessDate.title(value), style = MaterialTheme.typography.bodyMedium, color = Theme.colors.ink)
        Icon(TazaIcons.calendar, contentDescription = null, tint = Theme.colors.inkFaint)
    }

    if (open) {
        TazaDatePickerDialog(value, onChange) { open = false }
    }
}

/** Время дня "HH:mm" — через M3 TimePicker в диалоге. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeRow(label: String, value: String, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // Parsing is lenient: a missing or non-numeric part falls back to 9 or 0, and out-of-range
    // numbers are clamped. For example, "25:7" gives 23 and 7, and "" gives 9 and 0.
    val parts = value.split(":")
    val hour = (parts.getOrNull(0)?.toIntOrNull() ?: 9).coerceIn(0, 23)
    val minute = (parts.getOrNull(1)?.toIntOrNull() ?: 0).coerceIn(0, 59)
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { open = true }
            .padding(vertical = TazaSpacing.snug),
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The raw string is shown rather than the parsed numbers, so a malformed value appears as
        // given even though the dialog opens at the clamped time.
        Text(value, style = MaterialTheme.typography.bodyMedium.money())
        Icon(TazaIcons.schedule, contentDescription = null, tint = Theme.colors.inkFaint)
    }
    if (open) {
        // The state is remembered inside the if block, so it is dropped when the dialog closes and
        // each opening starts again from the current value; true selects the 24-hour clock.
        val timeState = rememberTimePickerState(hour, minute, true)
        // Dismissing or pressing cancel never calls onChange, so the edit is discarded.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TazaGhostButton("Готово", onClick = {
                    onChange(String.format(Locale.US, "%02d:%02d", timeState.hour, timeState.minute))
                    open = false
                }, tone = TazaTone.Accent)
            },
            dismissButton = { TazaGhostButton("Отмена", onClick = { open = false }) },
            title = { Text(label) },
            text = { TimePicker(timeState) },
            containerColor = Theme.colors.surface,
        )
    }
}

/**
 * Переключатель времени; при включённом — даты и время начала и конца,
 * иначе в режиме custom — только даты.
 */
@Composable
fun PeriodTimeFields(
    custom: Boolean,
    timed: Boolean,
    period: Period,
    from: LocalDate,
    to: LocalDate,
    fromTime: String,
    toTime: String,
    onTimed: (Boolean) -> Unit,
    onFrom: (LocalDate) -> Unit,
    onTo: (LocalDate) -> Unit,
    onFromTime: (String) -> Unit,
    onToTime: (String) -> Unit,
) {
    TazaDivider()
    TazaToggleRow("Время", timed, onTimed)
    // timed takes precedence over custom; when neither is set, only the divider and toggle are
    // shown.
    if (timed) {
        DayPickerRow("С", from, onChange = onFrom)
        TimeRow("Время начала", fromTime, onFromTime)
        DayPickerRow("До", to, onChange = onTo)
        TimeRow("Время конца", toTime, onToTime)
        // The warning reads period.isValid, not the from and to values shown here, so it reflects
        // whatever period the caller passes.
        if (!period.isValid) {
            TazaNotice("Конец периода должен быть позже начала.", TazaIcons.warning, tone = TazaTone.Warning)
        }
    } else if (custom) {
        DayPickerRow("С", from, onChange = onFrom)
        DayPickerRow("По", to, onChange = onTo)
    }
}
